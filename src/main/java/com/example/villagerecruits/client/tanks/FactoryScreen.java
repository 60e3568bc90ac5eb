package com.example.villagerecruits.client.tanks;

import com.example.villagerecruits.network.S2CFactoryData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * The Machinist Foreman's page for a tank factory or hangar: the report's lines, each coloured by
 * its tone, with a fill bar where it has one. Live refreshes of the page replace it while open.
 */
@OnlyIn(Dist.CLIENT)
public class FactoryScreen extends Screen {

    /** Colours of the report's tones: neutral, good, warning, bad, heading. */
    private static final int[] TONES = {0xD0D0D0, 0x55FF55, 0xFFAA00, 0xFF5555, 0xFFD36A};
    private static final int ROW_H = 10;

    private S2CFactoryData data;
    private int scroll = 0;

    private FactoryScreen(S2CFactoryData data) {
        super(Component.m_237113_(data.title));
        this.data = data;
    }

    /** A page opened by the server opens the screen; a live refresh only replaces an open one. */
    public static void accept(S2CFactoryData data) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof FactoryScreen open) {
            open.data = data;
            open.m_232761_();
        } else if (data.open) {
            mc.m_91152_(new FactoryScreen(data));
        }
    }

    private int panelLeft() { return f_96543_ / 2 - 170; }
    private int panelTop() { return Math.max(4, f_96544_ / 2 - 116); }
    private int rowsShown() { return Math.max(1, (f_96544_ - panelTop() - 60) / ROW_H); }

    @Override
    protected void m_7856_() {
        scroll = Math.max(0, Math.min(scroll, data.rows.size() - rowsShown()));
        m_142416_(new ExtendedButton(panelLeft() + 280, panelTop() + 210, 60, 20, Component.m_237113_("Close"), b -> m_7379_()));
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        scroll = Math.max(0, Math.min(data.rows.size() - rowsShown(), scroll - (int) Math.signum(delta)));
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        int left = panelLeft(), top = panelTop();
        g.m_280137_(f_96547_, data.title, f_96543_ / 2, top + 4, TONES[4]);
        int y = top + 20;
        for (int i = scroll; i < data.rows.size() && i < scroll + rowsShown(); i++, y += ROW_H) {
            S2CFactoryData.Row r = data.rows.get(i);
            int colour = TONES[Math.floorMod(r.tone(), TONES.length)];
            g.m_280488_(f_96547_, r.label(), left, y, colour);
            if (r.bar() >= 0) {
                g.m_280509_(left + 130, y + 1, left + 230, y + 7, 0xFF303030);
                g.m_280509_(left + 130, y + 1, left + 130 + Math.min(100, r.bar()), y + 7, 0xFF000000 | colour);
                g.m_280488_(f_96547_, r.value(), left + 236, y, colour);
            } else {
                g.m_280488_(f_96547_, r.value(), left + 130, y, colour);
            }
        }
        super.m_88315_(g, mx, my, pt);
    }

    @Override public boolean m_7043_() { return false; }
}
