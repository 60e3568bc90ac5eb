/*
 * Fourth wizard step with one button that cycles the draft's player stance through the
 * PlayerStance values, wrapping after the last one. Each click rebuilds the widgets so the button
 * shows the new stance in lower case. renderStep only draws the row's label.
 */
package com.example.villagerecruits.client.faction;

import com.example.villagerecruits.special.PlayerStance;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/** Wizard step for how the faction stands towards players. */
@OnlyIn(Dist.CLIENT)
public class StepStanceScreen extends FactionWizardScreen {

    public StepStanceScreen(FactionDraft draft) { super(draft, "Towards players"); }

    @Override protected int step() { return 4; }
    @Override protected String instruction() {
        return "Friendly villages never turn on players, hostile ones attack them on sight; neutral ones do as any village does.";
    }

    @Override protected Screen previousScreen() { return new StepColoursScreen(draft); }
    @Override protected Screen nextScreen() { return new StepEquipmentScreen(draft); }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        m_142416_(new ExtendedButton(panelLeft() + 80, contentTop(), 140, 16,
                Component.m_237113_(draft.playerStance.name().toLowerCase(Locale.ROOT)), b -> {
                    PlayerStance[] all = PlayerStance.values();
                    // Steps to the next ordinal and wraps to the first after the last.
                    draft.playerStance = all[(draft.playerStance.ordinal() + 1) % all.length];
                    m_232761_();
                }));
    }

    @Override
    protected void renderStep(GuiGraphics graphics, int mx, int my, float partialTicks) {
        // Drawn 4 pixels down to line up with the 16 pixel button.
        graphics.m_280488_(f_96547_, "Stance", panelLeft(), contentTop() + 4, 0xFFFFFF);
    }
}
