package com.example.villagerecruits.client.editor;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * Shared chrome for the editor wizards: a 300 wide panel with the step counter,
 * the step's instruction, its content, and Back / Next buttons at the bottom.
 * Closing the screen hands it to {@link #rememberOnClose} so the session can
 * reopen where the author left off.
 */
@OnlyIn(Dist.CLIENT)
public abstract class EditorWizardScreen extends Screen {

    protected static final int PANEL_W = 300;
    private static final int PANEL_H = 220;

    private Button next;

    protected EditorWizardScreen(String title) {
        super(Component.m_237113_(title));
    }

    /** How many steps the wizard has. */
    protected abstract int steps();
    /** This screen's step number, from 1. */
    protected abstract int step();
    protected abstract String instruction();
    protected abstract Screen previousScreen();
    protected abstract void renderStep(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks);

    /** The step Next leads to; null where the step handles Next itself. */
    protected Screen nextScreen() { return null; }
    protected String nextLabel() { return "Next"; }
    protected boolean canAdvance() { return true; }
    protected void onNext() {
        Screen n = nextScreen();
        if (n != null && f_96541_ != null) f_96541_.m_91152_(n);
    }
    /** Called when the wizard is closed, so the session can keep the screen. */
    protected void rememberOnClose() {}

    protected int panelLeft() { return f_96543_ / 2 - PANEL_W / 2; }
    protected int panelTop() { return Math.max(8, f_96544_ / 2 - PANEL_H / 2); }
    /** First line under the title, step counter and instruction. */
    protected int contentTop() { return panelTop() + 52; }
    /** Where the Back / Next row sits. */
    protected int panelBottom() { return panelTop() + PANEL_H - 20; }

    @Override
    protected void m_7856_() {
        int left = panelLeft();
        m_142416_(new ExtendedButton(left, panelBottom(), 90, 20, Component.m_237113_("Back"), b -> {
            Screen prev = previousScreen();
            if (prev != null && f_96541_ != null) f_96541_.m_91152_(prev);
        }));
        next = m_142416_(new ExtendedButton(left + PANEL_W - 90, panelBottom(), 90, 20,
                Component.m_237113_(nextLabel()), b -> { if (canAdvance()) onNext(); }));
        next.f_93623_ = canAdvance();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        m_280273_(graphics);
        int cx = f_96543_ / 2;
        int top = panelTop();
        graphics.m_280137_(f_96547_, f_96539_.getString(), cx, top, 0xFFD700);
        graphics.m_280137_(f_96547_, "Step " + step() + " of " + steps(), cx, top + 12, 0xAAAAAA);
        wrapped(graphics, instruction(), panelLeft(), top + 26, PANEL_W, 2, 0xAAAAAA);
        if (next != null) {
            next.f_93623_ = canAdvance();
            next.m_93666_(Component.m_237113_(nextLabel()));
        }
        renderStep(graphics, mouseX, mouseY, partialTicks);
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }

    /** The text cut to fit {@code width} pixels. */
    protected String clip(String text, int width) {
        return text == null ? "" : f_96547_.m_92834_(text, width);
    }

    /** Draws the text wrapped to {@code width}, at most {@code maxLines} lines; returns the y below it. */
    protected int wrapped(GuiGraphics graphics, String text, int x, int y, int width, int maxLines, int colour) {
        int lines = 0;
        for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(text == null ? "" : text), width)) {
            if (lines++ >= maxLines) break;
            graphics.m_280648_(f_96547_, line, x, y, colour);
            y += 10;
        }
        return y;
    }

    @Override
    public void m_7379_() {
        rememberOnClose();
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() { return false; }
}
