/*
 * Lets the player assign verified buildings to the faction draft. Init and render walk the same
 * six-row slice of VRClientCache.editorBuildings, so each toggle button lines up with the text
 * drawn beside it. Each button adds the building's key to draft.buildings or removes it. It then
 * rebuilds the widgets so the labels and colours show the new state. The step sits between the
 * relations step and the review step.
 */
package com.example.villagerecruits.client.faction;

import com.example.villagerecruits.network.S2CFactionEditorData;
import com.example.villagerecruits.network.VRClientCache;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * Wizard step that assigns verified /vrstructure buildings to the faction,
 * one toggle per building, paged.
 */
@OnlyIn(Dist.CLIENT)
public class StepBuildingsScreen extends FactionWizardScreen {
    /**
     * Rows per page, shared by init and render; changing it in one place keeps buttons and text
     * rows aligned.
     */
    private static final int ROWS = 6;
    /**
     * The screen instance keeps this across widget rebuilds, so paging and toggling stay on the
     * same page; init clamps it.
     */
    private int page;

    public StepBuildingsScreen(FactionDraft draft) { super(draft, "Faction buildings"); }

    @Override protected int step() { return 7; }

    @Override protected String instruction() {
        return "Optional. Assigned buildings replace defaults only in their own category or production type; missing categories keep their normal buildings.";
    }

    @Override protected Screen previousScreen() { return new StepRelationsScreen(draft); }
    @Override protected Screen nextScreen() { return new StepReviewScreen(draft); }

    @Override protected void m_7856_() {
        super.m_7856_();
        List<S2CFactionEditorData.Building> all = VRClientCache.editorBuildings;
        // Ceiling division, at least 1: 13 buildings give (13 + 5) / 6 = 3 pages, and an empty
        // list gives 1 page so page stays 0.
        int pages = Math.max(1, (all.size() + ROWS - 1) / ROWS);
        // Pulls the page back if the cached list shrank since the last layout.
        page = Math.min(page, pages - 1);
        int left = panelLeft();
        if (pages > 1) {
            // Both arrows wrap around: from page 0 the back arrow goes to pages - 1, because -1 +
            // pages is taken mod pages.
            m_142416_(new ExtendedButton(left + 210, contentTop() - 12, 20, 12, Component.m_237113_("<"),
                    b -> { page = (page - 1 + pages) % pages; m_232761_(); }));
            m_142416_(new ExtendedButton(left + 280, contentTop() - 12, 20, 12, Component.m_237113_(">"),
                    b -> { page = (page + 1) % pages; m_232761_(); }));
        }
        int y = contentTop() + 8;
        // Slice of the current page, cut short on the last page: page 2 of 13 entries covers only
        // index 12.
        for (int i = page * ROWS; i < all.size() && i < (page + 1) * ROWS; i++) {
            S2CFactionEditorData.Building building = all.get(i);
            boolean selected = draft.buildings.contains(building.key());
            // The label is fixed when the button is built, so every toggle rebuilds the widgets to
            // refresh it.
            m_142416_(new ExtendedButton(left + 218, y, 82, 16,
                    Component.m_237113_(selected ? "Assigned" : "Use"), b -> {
                        // remove returns false when the key is absent, so one press adds and the
                        // next removes.
                        if (!draft.buildings.remove(building.key())) draft.buildings.add(building.key());
                        m_232761_();
                    }));
            y += 20;
        }
    }

    @Override protected void renderStep(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        List<S2CFactionEditorData.Building> all = VRClientCache.editorBuildings;
        if (all.isEmpty()) {
            graphics.m_280137_(f_96547_, "No verified /vrstructure buildings yet.", panelLeft() + 150, contentTop() + 35, 0xAAAAAA);
            graphics.m_280137_(f_96547_, "Create one, verify it, then reopen /vrfaction.", panelLeft() + 150, contentTop() + 50, 0xAAAAAA);
            return;
        }
        int y = contentTop() + 8;
        for (int i = page * ROWS; i < all.size() && i < (page + 1) * ROWS; i++) {
            S2CFactionEditorData.Building building = all.get(i);
            boolean selected = draft.buildings.contains(building.key());
            // Text sits 2 pixels lower than the 16-high button beside it; assigned buildings are
            // drawn green.
            graphics.m_280488_(f_96547_, trim(building.id(), 25), panelLeft(), y + 2, selected ? 0x55FF55 : 0xFFFFFF);
            String kind = building.type();
            // The subtype is appended only when present, for example type "farm" with subtype
            // "wheat" shows "farm:wheat".
            if (!building.subtype().isEmpty()) kind += ":" + building.subtype();
            graphics.m_280488_(f_96547_, trim(kind, 18), panelLeft() + 120, y + 2, 0xAAAAAA);
            y += 20;
        }
    }
    /**
     * Keeps max - 3 characters plus "...", so a 30-character id with max 25 becomes 22 characters
     * + "..." = 25; max must be at least 3.
     */
    private static String trim(String value, int max) {
        return value.length() <= max ? value : value.substring(0, max - 3) + "...";
    }
}
