/*
 * Sets or clears one slot of a player's saved Reve loadout from a slot and an item id string. A
 * blank id clears the slot; any other id must build to a real stack that fits the slot and that
 * ArmoryPricing does not refuse, or the player gets a red message and nothing changes. On success
 * the stored copy goes into ReveData's per-player state, and a confirmation is sent before the
 * Reve panel is opened again. Like the other Reve actions, only players with completed elites are
 * served.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.armory.ArmoryIds;
import com.example.villagerecruits.armory.cost.ArmoryPricing;
import com.example.villagerecruits.firearms.FirearmArsenal;
import com.example.villagerecruits.reve.ReveData;
import com.example.villagerecruits.reve.ReveManager;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sets or clears one slot of a player's Reve loadout.
 */
public final class C2SReveLoadout {

    public enum Slot { HEAD, CHEST, LEGS, FEET, MAIN, OFFHAND, FOOD }

    private final Slot slot;
    private final String id;

    public C2SReveLoadout(Slot slot, String id) {
        this.slot = slot;
        this.id = id == null ? "" : id;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(slot);
        // The id is capped at 512 characters on both sides, and decode reads with the same cap.
        buf.m_130072_(id, 512);
    }

    public static C2SReveLoadout decode(FriendlyByteBuf buf) {
        return new C2SReveLoadout(buf.m_130066_(Slot.class), buf.m_130136_(512));
    }

    public static void handle(C2SReveLoadout msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> apply(ctx.getSender(), msg));
        ctx.setPacketHandled(true);
    }

    private static void apply(ServerPlayer player, C2SReveLoadout msg) {
        if (player == null || !ReveManager.elitesComplete(player.m_20148_())) return;
        // A blank id means "clear", so it maps straight to the empty stack and skips every check
        // below.
        ItemStack stack = msg.id.isBlank() ? ItemStack.f_41583_
                : ArmoryIds.build(msg.id);
        // A non-blank id that builds to an empty stack is refused, so a stale id can never quietly
        // clear the slot.
        if (!msg.id.isBlank() && stack.m_41619_()) {
            refuse(player, "That item no longer exists.");
            return; // an unknown id never clears the slot
        }
        // The checks run in order: the item must exist, then fit the slot, then be priced; the
        // first failure sends its own message and stops.
        if (!stack.m_41619_() && !fits(msg.slot, stack)) {
            refuse(player, "That item does not fit the selected slot.");
            return;
        }
        if (!stack.m_41619_()
                && ArmoryPricing
                .priceOf(player.m_284548_(), msg.id).isRefused()) {
            refuse(player, "Reve cannot craft or supply that item.");
            return;
        }
        ReveData data = ReveData.get(player.m_284548_());
        ReveData.PlayerState state = data.state(player.m_20148_());
        ItemStack one = stack.m_41619_() ? ItemStack.f_41583_ : stack.m_255036_(1);
        // Exactly one field of the player's state is replaced; the other six slots keep their
        // values.
        switch (msg.slot) {
            case HEAD -> state.head = one;
            case CHEST -> state.chest = one;
            case LEGS -> state.legs = one;
            case FEET -> state.feet = one;
            case MAIN -> state.main = one;
            case OFFHAND -> state.offhand = one;
            case FOOD -> state.food = one;
        }
        data.m_77762_();
        // The slot name comes from the enum, for example "HEAD selection saved.".
        player.m_213846_(Component.m_237113_(msg.slot + " selection saved.")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        ReveManager.openPanel(player);
    }

    private static boolean fits(Slot slot, ItemStack stack) {
        // Food slots use the stack's own test, and hand slots accept anything that is not ranged.
        if (slot == Slot.FOOD) return stack.m_41614_();
        if (slot == Slot.MAIN || slot == Slot.OFFHAND) return !isRanged(stack);
        // FOOD, MAIN and OFFHAND have already returned, so the default arm is reached by none of
        // them and only makes the switch complete.
        EquipmentSlot wanted = switch (slot) {
            case HEAD -> EquipmentSlot.HEAD;
            case CHEST -> EquipmentSlot.CHEST;
            case LEGS -> EquipmentSlot.LEGS;
            case FEET -> EquipmentSlot.FEET;
            default -> EquipmentSlot.MAINHAND;
        };
        return Mob.m_147233_(stack) == wanted;
    }

    private static boolean isRanged(ItemStack stack) {
        // Counts as ranged if it is a bow or crossbow, if FirearmArsenal flags it, or if a name
        // string read from the stack contains "musket" or "gun"; the substring test matches any
        // name holding those letters.
        return stack.m_41720_() instanceof BowItem || stack.m_41720_() instanceof CrossbowItem
                || FirearmArsenal.isAdvancedFirearm(stack)
                || stack.m_41778_().contains("musket")
                || stack.m_41778_().contains("gun");
    }

    private static void refuse(ServerPlayer player, String text) {
        player.m_213846_(Component.m_237113_(text).m_130940_(ChatFormatting.RED));
    }
}
