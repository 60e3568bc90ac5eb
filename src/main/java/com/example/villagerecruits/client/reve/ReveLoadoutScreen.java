/*
 * Builds a fixed grid of item-slot buttons plus a reset and a back button, each slot button
 * opening an ArmoryItemPicker restricted by its own predicate. When an item is picked, its id is
 * sent to the server in a C2SReveLoadout packet tagged with that slot. The screen keeps no loadout
 * state of its own, and the parent screen is kept only so the back button can switch to it.
 */
package com.example.villagerecruits.client.reve;

import com.example.villagerecruits.client.ArmoryItemPicker;
import com.example.villagerecruits.firearms.FirearmArsenal;
import com.example.villagerecruits.network.C2SReveLoadout;
import com.example.villagerecruits.network.VRNetwork;

import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

/** The HEROBRINE armory: one button per loadout slot, each opening an inventory item picker. */
public final class ReveLoadoutScreen extends Screen {

    private final Screen parent;

    public ReveLoadoutScreen(Screen parent) {
        super(Component.m_237113_("HEROBRINE Armory"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 330 wide and is centred, and it is split into two columns with an
        // 8-pixel gap. For a width of 300 this gives a panelWidth of 280, a left of 10 and a
        // column of 136, so the right column starts at 154.
        int panelWidth = Math.min(330, this.f_96543_ - 20);
        int left = (this.f_96543_ - panelWidth) / 2;
        int top = Math.max(15, (this.f_96544_ - 230) / 2);
        int column = (panelWidth - 8) / 2;

        // The armor slots accept a stack only when Mob.m_147233_ maps it to the matching
        // EquipmentSlot. Rows sit 26 pixels apart, starting 30 below top.
        slot(left, top + 30, column, "Helmet", C2SReveLoadout.Slot.HEAD, stack -> Mob.m_147233_(stack) == EquipmentSlot.HEAD);
        slot(left + column + 8, top + 30, column, "Main weapon", C2SReveLoadout.Slot.MAIN, ReveLoadoutScreen::melee);
        slot(left, top + 56, column, "Chestplate", C2SReveLoadout.Slot.CHEST, stack -> Mob.m_147233_(stack) == EquipmentSlot.CHEST);
        slot(left + column + 8, top + 56, column, "Offhand", C2SReveLoadout.Slot.OFFHAND, ReveLoadoutScreen::melee);
        slot(left, top + 82, column, "Leggings", C2SReveLoadout.Slot.LEGS, stack -> Mob.m_147233_(stack) == EquipmentSlot.LEGS);
        // Food has no fourth armor slot beside it, so Boots alone fills the last row.
        slot(left + column + 8, top + 82, column, "Food", C2SReveLoadout.Slot.FOOD, ItemStack::m_41614_);
        slot(left, top + 108, column, "Boots", C2SReveLoadout.Slot.FEET, stack -> Mob.m_147233_(stack) == EquipmentSlot.FEET);

        m_142416_(Button.m_253074_(Component.m_237113_("Clear every selection"), button -> {
            // One packet is sent for each Slot enum constant, each carrying an empty item id, so
            // this covers every constant rather than only the seven buttons above.
            for (C2SReveLoadout.Slot value : C2SReveLoadout.Slot.values()) VRNetwork.CHANNEL.sendToServer(new C2SReveLoadout(value, ""));
        }).m_252987_(left, top + 145, panelWidth, 20).m_253136_());

        m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> {
            // Switching screens happens only when the f_96541_ field is set.
            if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
        }).m_252987_(left + panelWidth - 70, top + 175, 70, 20).m_253136_());
    }

    private void slot(int x, int y, int width, String label, C2SReveLoadout.Slot slot, Predicate<ItemStack> filter) {
        m_142416_(Button.m_253074_(Component.m_237113_(label), button -> {
            // The picker receives the label-based title, this slot's filter, a callback that sends
            // the chosen id with this slot's constant, and a supplier that returns this same
            // instance.
            if (this.f_96541_ != null) this.f_96541_.m_91152_(new ArmoryItemPicker(
                    "Select " + label,
                    filter,
                    itemId -> VRNetwork.CHANNEL.sendToServer(new C2SReveLoadout(slot, itemId)),
                    () -> this
            ));
        }).m_252987_(x, y, width, 20).m_253136_());
    }

    /**
     * Both Main weapon and Offhand use this check. It rejects bows, crossbows, FirearmArsenal
     * firearms and any stack whose m_41778_ string contains "musket" or "gun", so a string
     * containing "shotgun" is also rejected.
     */
    private static boolean melee(ItemStack stack) {
        return !(stack.m_41720_() instanceof BowItem)
                && !(stack.m_41720_() instanceof CrossbowItem)
                && !FirearmArsenal.isAdvancedFirearm(stack)
                && !stack.m_41778_().contains("musket")
                && !stack.m_41778_().contains("gun");
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        // This must stay the same formula as in m_7856_, or the title and hint will drift away
        // from the buttons.
        int top = Math.max(15, (this.f_96544_ - 230) / 2);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 5, 0xFF55FF);
        graphics.m_280137_(this.f_96547_, "Click a slot, then choose an item from your inventory.", this.f_96543_ / 2, top + 20, 0xAAAAAA);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
