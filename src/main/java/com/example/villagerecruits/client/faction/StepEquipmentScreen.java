/*
 * Fifth wizard step, editing one of the draft's six gear lists at a time. The slot button cycles
 * through GearSlot values, the text box holds a pending item id, Add appends it to the current
 * slot's list and Remove drops that list's last entry. slot and pending are fields so they survive
 * the widget rebuild each button triggers, but Back and Next build fresh screens that start again
 * at Melee with empty text. renderStep lists up to seven entries of the current slot and the total
 * across all slots.
 */
package com.example.villagerecruits.client.faction;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/** Wizard step for the faction's gear: per slot, the items its soldiers may carry. */
@OnlyIn(Dist.CLIENT)
public class StepEquipmentScreen extends FactionWizardScreen {
    /**
     * Entries past seven stay in the list but are not drawn.
     */
    private static final int ROWS = 7;

    private GearSlot slot = GearSlot.MELEE;
    private String pending = "";

    public StepEquipmentScreen(FactionDraft draft) { super(draft, "Equipment"); }

    @Override protected int step() { return 5; }
    @Override protected String instruction() {
        return "Optional. Items by id for each slot; an empty slot keeps the normal village gear.";
    }

    @Override protected Screen previousScreen() { return new StepStanceScreen(draft); }
    @Override protected Screen nextScreen() { return new StepRelationsScreen(draft); }

    @Override protected void m_7856_() {
        super.m_7856_();
        int left = panelLeft();
        int y = contentTop();

        m_142416_(new ExtendedButton(left, y, 90, 16, Component.m_237113_(slot.label), b -> {
            GearSlot[] all = GearSlot.values();
            // Wraps from Feet back to Melee.
            slot = all[(slot.ordinal() + 1) % all.length];
            m_232761_();
        }));

        EditBox item = new EditBox(f_96547_, left + 96, y, 140, 16, Component.m_237113_("Item id"));
        item.m_94199_(128);
        // Puts the typed text back after each rebuild.
        item.m_94144_(pending);
        // Trimmed and lower-cased as typed, so " Minecraft:Bow" is stored as "minecraft:bow".
        item.m_94151_(v -> pending = v.trim().toLowerCase(Locale.ROOT));
        m_142416_(item);

        m_142416_(new ExtendedButton(left + 240, y, 60, 16, Component.m_237113_("Add"), b -> {
            // An empty or all-blank entry adds nothing.
            if (pending.isEmpty()) return;
            slot.listIn(draft).add(new FactionDraft.GearDraft(pending));
            // Clearing pending before the rebuild empties the box.
            pending = "";
            m_232761_();
        }));
        m_142416_(new ExtendedButton(left + 240, y + 20, 60, 16, Component.m_237113_("Remove"), b -> {
            List<FactionDraft.GearDraft> list = slot.listIn(draft);
            // Removes the last entry, and does nothing on an empty list.
            if (!list.isEmpty()) list.remove(list.size() - 1);
            m_232761_();
        }));
    }

    @Override
    protected void renderStep(GuiGraphics graphics, int mx, int my, float partialTicks) {
        int left = panelLeft();
        // The list starts 24 pixels below the slot row, clear of the 16 pixel controls.
        int ry = contentTop() + 24;
        List<FactionDraft.GearDraft> list = slot.listIn(draft);
        if (list.isEmpty()) graphics.m_280488_(f_96547_, "Normal village gear", left, ry, 0xAAAAAA);
        for (int i = 0; i < list.size() && i < ROWS; i++) {
            FactionDraft.GearDraft g = list.get(i);
            // Ids that do not resolve are drawn red, the rest white.
            graphics.m_280488_(f_96547_, clip(g.itemLabel(), 130), left, ry, g.resolves() ? 0xFFFFFF : 0xFF5555);
            graphics.m_280488_(f_96547_, clip("tier " + g.tier + ", " + g.costLabel(), 100), left + 134, ry, 0xAAAAAA);
            ry += 12;
        }
        // Counts every slot, not just the one shown.
        graphics.m_280488_(f_96547_, draft.gearCount() + " item(s) in all slots", left, panelBottom() - 12, 0xAAAAAA);
    }
}
