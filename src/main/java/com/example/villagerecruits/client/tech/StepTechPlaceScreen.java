/*
 * Second page of the technology wizard. A button cycles the draft's branch through TechCategory,
 * and plus and minus buttons change its tier and level count. The numbers are drawn by renderStep
 * from the draft on each frame, so only the branch button, whose label is fixed when it is built,
 * forces a rebuild.
 */
package com.example.villagerecruits.client.tech;

import com.example.villagerecruits.technology.TechCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/** Second wizard step: where the technology sits - its branch, tier and number of levels. */
@OnlyIn(Dist.CLIENT)
public class StepTechPlaceScreen extends TechWizardScreen {

    public StepTechPlaceScreen(TechDraft draft) { super(draft, "Where it sits"); }

    @Override protected int step() { return 2; }
    @Override protected String instruction() {
        return "Branch, tier and how many levels. Tier is only a label: what it requires decides where it draws.";
    }

    @Override protected Screen previousScreen() { return new StepTechIdentityScreen(draft); }
    @Override protected Screen nextScreen() { return new StepTechCostScreen(draft); }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int left = panelLeft();
        int y = contentTop();

        m_142416_(new ExtendedButton(left + 80, y, 220, 16,
                Component.m_237113_(draft.categoryEnum().display), b -> {
                    TechCategory[] all = TechCategory.values();
                    // Steps to the next category by ordinal and wraps from the last back to the
                    // first, storing the enum's name in the draft.
                    draft.category = all[(draft.categoryEnum().ordinal() + 1) % all.length].name();
                    // Rebuilt so the button's label shows the new branch.
                    m_232761_();
                }));
        m_142416_(new ExtendedButton(left + 80, y + 22, 20, 16, Component.m_237113_("-"),
                b -> { draft.tier = Math.max(1, draft.tier - 1); }));
        m_142416_(new ExtendedButton(left + 130, y + 22, 20, 16, Component.m_237113_("+"),
                b -> { draft.tier = draft.tier + 1; }));
        m_142416_(new ExtendedButton(left + 80, y + 44, 20, 16, Component.m_237113_("-"),
                b -> { draft.levels = Math.max(1, draft.levels - 1); }));
        m_142416_(new ExtendedButton(left + 130, y + 44, 20, 16, Component.m_237113_("+"),
                b -> { draft.levels = draft.levels + 1; }));
    }

    @Override
    protected void renderStep(GuiGraphics graphics, int mx, int my, float partialTicks) {
        int left = panelLeft();
        int y = contentTop();
        graphics.m_280488_(f_96547_, "Branch", left, y + 4, 0xFFFFFF);
        graphics.m_280488_(f_96547_, "Tier", left, y + 26, 0xFFFFFF);
        // Centred at left + 115, between the minus button (ending at 100) and the plus button
        // (starting at 130).
        graphics.m_280137_(f_96547_, String.valueOf(draft.tier), left + 115, y + 26, 0xFFFFFF);
        graphics.m_280488_(f_96547_, "Levels", left, y + 48, 0xFFFFFF);
        graphics.m_280137_(f_96547_, String.valueOf(draft.levels), left + 115, y + 48, 0xFFFFFF);
    }
}
