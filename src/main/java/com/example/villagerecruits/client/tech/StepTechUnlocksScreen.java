/*
 * Steps through the draft's levels and lists, for the current level, the item ids the player
 * carries plus those already picked. Each id is a toggle that adds it to or removes it from that
 * level's list in draft.unlocks. The level and page are screen state kept across rebuilds, and
 * init clamps both because draft.levels or the offered list may have shrunk. Every click edits the
 * draft and then rebuilds the widgets. A level whose list becomes empty is removed from the map
 * rather than kept as an empty list. The render step shows the level counter, a note when nothing
 * is offered, and how many items this level has.
 */
package com.example.villagerecruits.client.tech;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Wizard step for the items each level unlocks: pick a level, then pick items straight out of the player's
 * inventory (a second pick puts one back), or clear the level.
 */
@OnlyIn(Dist.CLIENT)
public class StepTechUnlocksScreen extends TechWizardScreen {
    private static final int ROWS = 6;
    private static final String MARK = "\u2714 ";

    /**
     * One-based, matching the keys of draft.unlocks.
     */
    private int level = 1;
    /**
     * Zero-based index into the offered list, clamped in init.
     */
    private int page;

    public StepTechUnlocksScreen(TechDraft draft) { super(draft, "What it unlocks"); }

    @Override protected int step() { return 5; }
    @Override protected String instruction() {
        return "Pick items out of your inventory for each level. Villages cannot use them until researched.";
    }

    @Override protected Screen previousScreen() { return new StepTechRequiresScreen(draft); }
    @Override protected Screen nextScreen() { return new StepTechReviewScreen(draft); }

    private List<String> items() {
        // A level with no entry yields an immutable empty list, so callers that edit must copy
        // first.
        return draft.unlocks.getOrDefault(level, List.of());
    }

    /** The ids of the items the player carries (main inventory and off hand), once each, and those already picked. */
    private List<String> offered() {
        // Insertion order keeps inventory order, and the set collapses several stacks of one item
        // into a single entry.
        Set<String> out = new LinkedHashSet<>();
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            var inv = f_96541_.f_91074_.m_150109_();
            for (List<ItemStack> part : List.of(inv.f_35974_, inv.f_35976_)) {
                for (ItemStack stack : part) {
                    // Empty stacks are skipped.
                    ResourceLocation key = stack.m_41619_() ? null : ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                    if (key != null) out.add(key.toString());
                }
            }
        }
        // Appending the current picks keeps items the player no longer carries on screen, so they
        // can still be unpicked.
        out.addAll(items());
        return new ArrayList<>(out);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Clamps to 1..draft.levels. A stored level 4 after the levels drop to 2 becomes 2.
        level = Math.max(1, Math.min(draft.levels, level));
        int left = panelLeft();
        int y = contentTop();

        m_142416_(new ExtendedButton(left + 80, y, 20, 16, Component.m_237113_("<"),
                b -> { level = level <= 1 ? draft.levels : level - 1; m_232761_(); }));
        m_142416_(new ExtendedButton(left + 150, y, 20, 16, Component.m_237113_(">"),
                b -> { level = level >= draft.levels ? 1 : level + 1; m_232761_(); }));
        m_142416_(new ExtendedButton(left + 226, y, 74, 16, Component.m_237113_("Clear level"), b -> {
            // Drops the whole list for the current level.
            draft.unlocks.remove(level);
            m_232761_();
        }));

        List<String> offered = offered();
        int perPage = ROWS * 2;
        // Same ceiling division as the page count. For example, 25 offered ids give (25 + 11) / 12
        // = 3 pages.
        int pages = Math.max(1, (offered.size() + perPage - 1) / perPage);
        page = Math.min(page, pages - 1);
        if (pages > 1) {
            m_142416_(new ExtendedButton(left + 210, y + 20, 20, 12, Component.m_237113_("Items <"),
                    b -> { page = (page - 1 + pages) % pages; m_232761_(); }));
            m_142416_(new ExtendedButton(left + 280, y + 20, 20, 12, Component.m_237113_("Items >"),
                    b -> { page = (page + 1) % pages; m_232761_(); }));
        }
        for (int i = page * perPage; i < offered.size() && i < (page + 1) * perPage; i++) {
            String id = offered.get(i);
            int slot = i - page * perPage;
            boolean picked = items().contains(id);
            m_142416_(new ExtendedButton(left + (slot / ROWS) * 152, y + 36 + (slot % ROWS) * 19, 148, 16,
                    Component.m_237113_((picked ? MARK : "") + id), b -> {
                        // Copies because items() may return the immutable empty list, and the copy
                        // then replaces the stored one.
                        List<String> list = new ArrayList<>(items());
                        if (!list.remove(id)) list.add(id);
                        // An emptied level is removed, so the map only holds levels that have
                        // picks.
                        if (list.isEmpty()) draft.unlocks.remove(level);
                        else draft.unlocks.put(level, list);
                        m_232761_();
                    }));
        }
    }

    @Override
    protected void renderStep(GuiGraphics graphics, int mx, int my, float partialTicks) {
        int left = panelLeft();
        int y = contentTop();
        graphics.m_280488_(f_96547_, "Level", left, y + 4, 0xFFFFFF);
        graphics.m_280137_(f_96547_, level + " / " + draft.levels, left + 125, y + 4, 0xFFFFFF);
        // Calls offered() again, which rescans the inventory on each frame.
        if (offered().isEmpty()) graphics.m_280488_(f_96547_, "Nothing in your inventory to pick", left, y + 40, 0xAAAAAA);
        // Counts only the current level's picks.
        graphics.m_280488_(f_96547_, items().size() + " item(s) on this level", left, panelBottom() - 12, 0xAAAAAA);
    }
}
