/*
 * Shows the server's technology catalogue, minus the technology being edited, as a paged grid of
 * toggle buttons that add or remove keys in the draft's requires list. Each init recomputes the
 * entries and the page count, clamps the current page, and lays out two columns of six buttons. A
 * toggle or page click changes the state and then rebuilds the widgets, so the marks and labels
 * follow the draft. The render step draws the page counter, a note when nothing is listed, and a
 * one-line summary of the picks.
 */
package com.example.villagerecruits.client.tech;

import com.example.villagerecruits.network.S2CTechEditorData;
import com.example.villagerecruits.network.VRClientCache;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * Fourth wizard step: what comes first. The prerequisites are picked from the server's catalogue of
 * technologies, one toggle each, paged; never typed.
 */
@OnlyIn(Dist.CLIENT)
public class StepTechRequiresScreen extends TechWizardScreen {
    private static final int ROWS = 6;
    private static final String MARK = "\u2714 ";
    /**
     * Zero-based page index, kept across widget rebuilds.
     */
    private int page;

    public StepTechRequiresScreen(TechDraft draft) { super(draft, "What comes first"); }

    @Override protected int step() { return 4; }
    @Override protected String instruction() {
        return "Optional. Pick the technologies a faction must have researched first.";
    }

    @Override protected Screen previousScreen() { return new StepTechCostScreen(draft); }
    @Override protected Screen nextScreen() { return new StepTechUnlocksScreen(draft); }

    /** The catalogue without the draft itself. */
    private List<S2CTechEditorData.Entry> entries() {
        List<S2CTechEditorData.Entry> out = new ArrayList<>();
        // Matching on draft.id keeps the technology from being offered as its own prerequisite.
        for (S2CTechEditorData.Entry e : VRClientCache.techCatalogue) if (!e.key().equals(draft.id)) out.add(e);
        return out;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        List<S2CTechEditorData.Entry> all = entries();
        int perPage = ROWS * 2;
        // Ceiling division with a floor of one page, so an empty catalogue still has page 0. For
        // example, 13 entries at 12 per page gives (13 + 11) / 12 = 2 pages.
        int pages = Math.max(1, (all.size() + perPage - 1) / perPage);
        // The catalogue may have shrunk since the page was chosen. A stored page 2 with only 2
        // pages left becomes 1.
        page = Math.min(page, pages - 1);
        int left = panelLeft();
        if (pages > 1) {
            m_142416_(new ExtendedButton(left + 210, contentTop() - 12, 20, 12, Component.m_237113_("<"),
                    b -> { page = (page - 1 + pages) % pages; m_232761_(); }));
            m_142416_(new ExtendedButton(left + 280, contentTop() - 12, 20, 12, Component.m_237113_(">"),
                    b -> { page = (page + 1) % pages; m_232761_(); }));
        }
        for (int i = page * perPage; i < all.size() && i < (page + 1) * perPage; i++) {
            S2CTechEditorData.Entry e = all.get(i);
            // Slot runs 0 to 11 within the page. Slot / ROWS picks the column and slot % ROWS the
            // row, so slot 7 sits in column 1, row 1, at left + 152 and contentTop() + 23.
            int slot = i - page * perPage;
            boolean picked = draft.requires.contains(e.key());
            // A null or blank display name falls back to the key.
            String name = e.display() == null || e.display().isEmpty() ? e.key() : e.display();
            m_142416_(new ExtendedButton(left + (slot / ROWS) * 152, contentTop() + 4 + (slot % ROWS) * 19, 148, 16,
                    Component.m_237113_((picked ? MARK : "") + name), b -> {
                        // Remove returns false when the key was absent, so one click either drops
                        // it or appends it at the end.
                        if (!draft.requires.remove(e.key())) draft.requires.add(e.key());
                        m_232761_();
                    }));
        }
    }

    @Override
    protected void renderStep(GuiGraphics graphics, int mx, int my, float partialTicks) {
        int left = panelLeft();
        int perPage = ROWS * 2;
        // Recomputed here rather than kept from init, so entries() builds a fresh list on each
        // frame.
        int pages = Math.max(1, (entries().size() + perPage - 1) / perPage);
        if (pages > 1) graphics.m_280137_(f_96547_, (page + 1) + "/" + pages, left + 255, contentTop() - 10, 0xAAAAAA);
        if (entries().isEmpty()) graphics.m_280488_(f_96547_, "No technologies known yet.", left, contentTop() + 8, 0xAAAAAA);
        // The summary joins the raw keys, not the display names.
        graphics.m_280488_(f_96547_, draft.requires.isEmpty() ? "Requires nothing"
                : clip("Requires: " + String.join(", ", draft.requires), 300), left, panelBottom() - 12, 0xAAAAAA);
    }
}
