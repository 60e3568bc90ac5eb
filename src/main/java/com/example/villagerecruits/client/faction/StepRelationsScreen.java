/*
 * Edits draft.relations, which maps a target key to a starting stance and a bias. buildKeys makes
 * the row list: ordinary villages, everyone else, the other editor archetypes, then any keys the
 * draft already has. Init lays out a stance button, bias buttons and Clear for each row of the
 * current page. Render draws the key, bias and page counter at the same offsets. A relation entry
 * is only created when one of its buttons is pressed, and Clear deletes it.
 */
package com.example.villagerecruits.client.faction;

import com.example.villagerecruits.network.S2CFactionEditorData;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.special.FactionStance;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * Wizard step for relations towards other factions: per key, a starting
 * stance ({@code initial}) and a diplomacy {@code bias}.
 */
@OnlyIn(Dist.CLIENT)
public class StepRelationsScreen extends FactionWizardScreen {
    private static final int ROWS = 6;
    /**
     * Rebuilt on every init; render reads the list made by the last init.
     */
    private List<String> keys = List.of();
    private int page = 0;

    public StepRelationsScreen(FactionDraft draft) { super(draft, "Rivalries"); }

    @Override protected int step() { return 6; }
    @Override protected String instruction() {
        return "Optional. How it feels about other factions. Leave it alone and normal diplomacy decides, as it does for any village.";
    }

    @Override protected Screen previousScreen() { return new StepEquipmentScreen(draft); }
    @Override protected Screen nextScreen() { return new StepBuildingsScreen(draft); }

    /** The rows offered: ordinary villages, '*' for everyone else, every other
     * editor faction (lower-cased), and any keys already in the draft. */
    private List<String> buildKeys() {
        // Insertion order gives a fixed row order, and duplicates collapse: a draft key that
        // matches an archetype appears once, at the archetype's place.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        out.add("normal");
        out.add("*");
        for (S2CFactionEditorData.Archetype archetype : VRClientCache.editorArchetypes) {
            // When editing a saved faction, its own archetype is skipped so it is not offered as
            // its own rival.
            if (draft.existing && archetype.id().equals(draft.fullId())) continue;
            out.add(archetype.id().toLowerCase(Locale.ROOT));
        }
        // Keeps draft keys that no longer match a cached archetype visible, so they can still be
        // seen and cleared.
        out.addAll(draft.relations.keySet());
        return new ArrayList<>(out);
    }

    private FactionDraft.RelationDraft rel(String key) {
        // Creates the entry on first edit only, so rows that are just viewed leave the map
        // unchanged.
        return draft.relations.computeIfAbsent(key, k -> new FactionDraft.RelationDraft());
    }

    @Override protected void m_7856_() {
        super.m_7856_();
        keys = buildKeys();
        int pages = Math.max(1, (keys.size() + ROWS - 1) / ROWS);
        // Clamps the page if the key list got shorter.
        if (page >= pages) page = pages - 1;

        int left = panelLeft();
        // Paging arrows sit in the strip above the rows.
        if (pages > 1) {
            m_142416_(new ExtendedButton(left + 210, contentTop() - 12, 20, 12, Component.m_237113_("<"),
                    b -> { page = (page - 1 + pages) % pages; m_232761_(); }));
            m_142416_(new ExtendedButton(left + 280, contentTop() - 12, 20, 12, Component.m_237113_(">"),
                    b -> { page = (page + 1) % pages; m_232761_(); }));
        }

        int y = contentTop() + 12;
        for (int i = page * ROWS; i < keys.size() && i < (page + 1) * ROWS; i++) {
            String key = keys.get(i);
            FactionDraft.RelationDraft r = draft.relations.get(key);
            // A missing entry shows as UNSET without being added to the map.
            FactionStance stance = r == null ? FactionStance.UNSET : r.initial;

            m_142416_(new ExtendedButton(left + 120, y, 64, 16,
                    Component.m_237113_(stanceLabel(stance)),
                    b -> { rel(key).initial = cycle(rel(key).initial); m_232761_(); }));
            m_142416_(new ExtendedButton(left + 190, y, 16, 16, Component.m_237113_("-"),
                    b -> { rel(key).nudgeBias(-0.1); m_232761_(); }));
            m_142416_(new ExtendedButton(left + 240, y, 16, 16, Component.m_237113_("+"),
                    b -> { rel(key).nudgeBias(0.1); m_232761_(); }));
            m_142416_(new ExtendedButton(left + 262, y, 38, 16, Component.m_237113_("Clear"),
                    b -> { draft.relations.remove(key); m_232761_(); }));
            y += 19;
        }
    }

    /**
     * Cycles UNSET, ENEMY, NEUTRAL, ALLY and back to UNSET. The switch expression has no default,
     * so it must cover every FactionStance constant.
     */
    private static FactionStance cycle(FactionStance current) {
        return switch (current) {
            case UNSET -> FactionStance.ENEMY;
            case ENEMY -> FactionStance.NEUTRAL;
            case NEUTRAL -> FactionStance.ALLY;
            case ALLY -> FactionStance.UNSET;
        };
    }

    private static String stanceLabel(FactionStance stance) {
        return switch (stance) {
            case UNSET -> "-";
            case ENEMY -> "Enemy";
            case NEUTRAL -> "Neutral";
            case ALLY -> "Ally";
        };
    }

    @Override protected void renderStep(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        int left = panelLeft();
        graphics.m_280488_(f_96547_, "Start", left + 128, contentTop(), 0xFFFFFF);
        graphics.m_280488_(f_96547_, "Bias", left + 214, contentTop(), 0xFFFFFF);

        // Same page count as init, so the counter matches the arrows.
        int pages = Math.max(1, (keys.size() + ROWS - 1) / ROWS);
        if (pages > 1) {
            // Shown as 1-based: index 1 of 3 pages reads "2/3".
            graphics.m_280137_(f_96547_, (page + 1) + "/" + pages, left + 255, contentTop() - 10, 0xAAAAAA);
        }

        int y = contentTop() + 12;
        for (int i = page * ROWS; i < keys.size() && i < (page + 1) * ROWS; i++) {
            String key = keys.get(i);
            FactionDraft.RelationDraft r = draft.relations.get(key);
            // Rows with no entry, or an empty one, are greyed out.
            boolean set = r != null && !r.isEmpty();
            graphics.m_280488_(f_96547_, trim(pretty(key), 21), left, y + 4, set ? 0xFFFFFF : 0xAAAAAA);
            double bias = r == null ? 0 : r.bias;
            // "%+.1f" always prints a sign: 0.3 shows "+0.3" and no entry shows "+0.0".
            graphics.m_280137_(f_96547_, String.format(Locale.ROOT, "%+.1f", bias), left + 223, y + 4, biasColour(bias));
            y += 19;
        }

        graphics.m_280488_(f_96547_, "Start = how they meet, once. Bias = a permanent tilt.",
                left, panelBottom() - 21, 0xAAAAAA);
        graphics.m_280488_(f_96547_, "-1 born enemies ... +1 natural friends. Never a hard lock.",
                left, panelBottom() - 11, 0xAAAAAA);
    }

    /**
     * Green above zero, red below, grey at exactly zero.
     */
    private static int biasColour(double bias) {
        if (bias > 0.0) return 0x55FF55;
        if (bias < 0.0) return 0xFF5555;
        return 0xAAAAAA;
    }

    private static String pretty(String key) {
        if ("normal".equals(key)) return "Ordinary villages";
        if ("*".equals(key)) return "Everyone else";
        return key;
    }

    /**
     * Same cut as elsewhere: max - 3 characters plus "...", so a 25-character key becomes 18 +
     * "..." with max 21.
     */
    private static String trim(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max - 3) + "...";
    }
}
