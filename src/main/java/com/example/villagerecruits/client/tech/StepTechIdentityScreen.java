/*
 * First page of the technology wizard. It sets the draft's id and display name, and Next stays
 * behind canAdvance() until the id is valid and a name is given. Back leads to a new
 * TechEditorHomeScreen.
 */
package com.example.villagerecruits.client.tech;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** First wizard step: the technology's id and name. */
@OnlyIn(Dist.CLIENT)
public class StepTechIdentityScreen extends TechWizardScreen {

    public StepTechIdentityScreen(TechDraft draft) { super(draft, "Name your technology"); }

    @Override protected int step() { return 1; }
    @Override protected String instruction() {
        return "The id names the file (a-z, 0-9 and _). The name is what players see.";
    }

    @Override protected Screen previousScreen() { return new TechEditorHomeScreen(); }
    @Override protected Screen nextScreen() { return new StepTechPlaceScreen(draft); }
    @Override protected boolean canAdvance() {
        // The id must be 1 to 64 characters of a-z, 0-9 or _, so "My_Tech " becomes "my_tech" and
        // passes, while "my tech" fails on its space.
        return draft.id.matches("[a-z0-9_]{1,64}") && !draft.name.isBlank();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int left = panelLeft();
        int y = contentTop();

        EditBox id = new EditBox(f_96547_, left + 80, y, 220, 16, Component.m_237113_("Id"));
        id.m_94199_(64);
        id.m_94144_(draft.id);
        // Trimmed and lower-cased on each edit, so the draft already holds the form the check in
        // canAdvance() expects.
        id.m_94151_(v -> draft.id = v.trim().toLowerCase(Locale.ROOT));
        m_142416_(id);

        EditBox name = new EditBox(f_96547_, left + 80, y + 22, 220, 16, Component.m_237113_("Name"));
        name.m_94199_(64);
        name.m_94144_(draft.name);
        // The name is stored as typed; only a blank name blocks Next.
        name.m_94151_(v -> draft.name = v);
        m_142416_(name);
    }

    @Override
    protected void renderStep(GuiGraphics graphics, int mx, int my, float partialTicks) {
        int left = panelLeft();
        int y = contentTop();
        graphics.m_280488_(f_96547_, "Id", left, y + 4, 0xFFFFFF);
        graphics.m_280488_(f_96547_, "Name", left, y + 26, 0xFFFFFF);
    }
}
