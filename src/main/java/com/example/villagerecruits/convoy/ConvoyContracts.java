/*
 * Settles the escort player's reward when a convoy ends. On arrival the escort is looked up by
 * UUID and cleared from the convoy. He must then be in the same level and within the arrival
 * radius. If so, he is paid the kill bonus in emeralds, drawn from the sender's funds through
 * ContractPay.take, and granted standing with the sender. On loss he is only cleared and told.
 * Because escortPlayer is cleared before any other check, each convoy settles its escort at most
 * once.
 */
package com.example.villagerecruits.convoy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.Contract;
import com.example.villagerecruits.contracts.FactionReputation;
import com.example.villagerecruits.contracts.RepReason;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The player escorting a convoy is paid when it arrives, if he is still with it (within
 * {@code convoyEscortArrivalRadius}): {@code convoyEscortKillBonus} emeralds for each raider he
 * killed, out of the sender's merchants, and {@code convoyEscortRep} standing with the sender. A
 * convoy lost on his watch pays nothing and releases him.
 */
public final class ConvoyContracts {

    private ConvoyContracts() {}

    public static void onConvoyArrived(ServerLevel level, Convoy c) {
        if (level == null || c == null || c.escortPlayer == null) return;
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(c.escortPlayer);
        // Cleared before the online and level checks, so an offline or elsewhere escort is still
        // released and a repeated call pays nothing.
        c.escortPlayer = null;
        if (player == null || player.m_9236_() != level) return;
        double r = VRConfig.COMMON.CONVOY_ESCORT_ARRIVAL_RADIUS.get();
        // Compares squared distances, so no square root is needed: with a radius of 16, a player
        // 20 blocks off gives 400 > 256 and goes unpaid.
        if (player.m_20183_().m_123331_(c.pos) > r * r) {
            tell(player, "The convoy arrived without you. No pay for an escort who was not there.", ChatFormatting.GRAY);
            return;
        }
        // A negative kill count counts as zero; 3 kills at a bonus of 2 ask for 6 emeralds.
        int emeralds = Math.max(0, c.raidersKilledByEscort) * VRConfig.COMMON.CONVOY_ESCORT_KILL_BONUS.get();
        // When the sender's funds cannot cover the whole sum, the emerald pay drops to zero rather
        // than a part; standing is still granted below.
        if (emeralds > 0 && !com.example.villagerecruits.contracts.ContractPay.take(level, c.ownerFactionId, emeralds)) {
            emeralds = 0;
        }
        if (emeralds > 0) {
            ItemStack pay = new ItemStack(Items.f_42616_, emeralds);
            // If the stack cannot be added to the inventory, it is dropped by the player instead.
            if (!player.m_150109_().m_36054_(pay)) player.m_36176_(pay, false);
        }
        int rep = VRConfig.COMMON.CONVOY_ESCORT_REP.get();
        // Standing is only added when the configured value is positive, yet the message still
        // prints it.
        if (rep > 0) FactionReputation.add(level, player.m_20148_(), c.ownerFactionId, rep, RepReason.CONTRACT_DONE);
        tell(player, "Convoy of " + Contract.factionDisplay(level, c.ownerFactionId) + " delivered: "
                + emeralds + " emeralds, +" + rep + " standing.", ChatFormatting.GREEN);
    }

    public static void onConvoyLost(ServerLevel level, Convoy c) {
        if (level == null || c == null || c.escortPlayer == null) return;
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(c.escortPlayer);
        c.escortPlayer = null;
        if (player != null) tell(player, "The convoy you were escorting was lost.", ChatFormatting.RED);
    }

    private static void tell(ServerPlayer player, String text, ChatFormatting colour) {
        player.m_213846_(Component.m_237113_("[Convoy] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(text).m_130940_(colour)));
    }
}
