/*
 * First wizard step, collecting the draft's village names, its id and its roll weight. Names are
 * typed into a box, kept in pending across rebuilds and appended by Add, and the first name added
 * also fills an empty id. The id box writes straight into the draft. The base screen re-checks
 * canAdvance every frame, so Next becomes active as soon as the id and names are valid.
 */
package com.example.villagerecruits.client.faction;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/** First wizard step: the faction's village names, its id and how often villages roll it. */
@OnlyIn(Dist.CLIENT)
public class StepIdentityScreen extends FactionWizardScreen {

    private String pending = "";

    public StepIdentityScreen(FactionDraft draft) { super(draft, "Name your faction"); }

    @Override protected int step() { return 1; }
    @Override protected String instruction() {
        return "Names its villages are called by (up to " + FactionDraft.MAX_NAMES + "). The id names the file (a-z, 0-9 and _).";
    }

    @Override protected Screen previousScreen() { return new FactionEditorHomeScreen(); }
    @Override protected Screen nextScreen() { return new StepBannerScreen(draft); }
    @Override protected boolean canAdvance() {
        // Needs an id of 1 to 64 characters from a to z, 0 to 9 and underscore, and at least one
        // name: "red_hand" passes, an empty id fails.
        return draft.id.matches("[a-z0-9_]{1,64}") && !draft.names.isEmpty();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int left = panelLeft();
        int y = contentTop();

        EditBox name = new EditBox(f_96547_, left + 80, y, 150, 16, Component.m_237113_("Name"));
        name.m_94199_(64);
        name.m_94144_(pending);
        name.m_94151_(v -> pending = v.trim());
        m_142416_(name);
        m_142416_(new ExtendedButton(left + 234, y, 32, 16, Component.m_237113_("Add"), b -> {
            // Ignores blank text and stops at MAX_NAMES names.
            if (pending.isEmpty() || draft.names.size() >= FactionDraft.MAX_NAMES) return;
            draft.names.add(pending);
            // Only fills an empty id, so later names never overwrite an id already set.
            if (draft.id.isEmpty()) draft.id = FactionDraft.idFromName(pending);
            pending = "";
            // The rebuild empties the name box and loads any new id into the id box.
            m_232761_();
        }));
        m_142416_(new ExtendedButton(left + 268, y, 32, 16, Component.m_237113_("Drop"), b -> {
            if (!draft.names.isEmpty()) draft.names.remove(draft.names.size() - 1);
            m_232761_();
        }));

        EditBox id = new EditBox(f_96547_, left + 80, y + 22, 220, 16, Component.m_237113_("Id"));
        id.m_94199_(64);
        id.m_94144_(draft.id);
        // The typed text is trimmed and lower-cased into the draft, so "Red_Hand" counts as
        // "red_hand" for canAdvance.
        id.m_94151_(v -> draft.id = v.trim().toLowerCase(Locale.ROOT));
        m_142416_(id);

        // Weight never drops below 1. The number is drawn from the draft every frame, so no
        // rebuild is needed.
        m_142416_(new ExtendedButton(left + 80, y + 44, 20, 16, Component.m_237113_("-"),
                b -> { draft.weight = Math.max(1, draft.weight - 1); }));
        // There is no upper limit.
        m_142416_(new ExtendedButton(left + 130, y + 44, 20, 16, Component.m_237113_("+"),
                b -> { draft.weight = draft.weight + 1; }));
    }

    @Override
    protected void renderStep(GuiGraphics graphics, int mx, int my, float partialTicks) {
        int left = panelLeft();
        int y = contentTop();
        graphics.m_280488_(f_96547_, "Name", left, y + 4, 0xFFFFFF);
        graphics.m_280488_(f_96547_, "Id", left, y + 26, 0xFFFFFF);
        graphics.m_280488_(f_96547_, "Weight", left, y + 48, 0xFFFFFF);
        // Centred at 115, between the "-" button (80 to 100) and the "+" button (130 to 150).
        graphics.m_280137_(f_96547_, String.valueOf(draft.weight), left + 115, y + 48, 0xFFFFFF);
        int ry = y + 70;
        if (draft.names.isEmpty()) graphics.m_280488_(f_96547_, "No names yet: type one and press Add.", left, ry, 0xAAAAAA);
        // One line per name, 12 pixels apart, starting below the weight row.
        for (String n : draft.names) {
            graphics.m_280488_(f_96547_, clip(n, 300), left, ry, 0xFFFFFF);
            ry += 12;
        }
    }
}
