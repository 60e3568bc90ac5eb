package com.example.villagerecruits.contracts;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Runs the contract boards: lapses old offers and jobs, lets quiet villages shed pressure,
 * refreshes the AI villages' boards, and pays out a met contract when its holder brings it back
 * to the Noble of the village that offered it.
 */
public final class ContractManager {

    private ContractManager() {}

    /** The centre of the village that offered the contract, or null when it is gone. */
    public static BlockPos centerOf(Contract c) {
        VillageFaction f = c == null ? null : VillageFactionManager.getFaction(c.factionId);
        if (f == null) return null;
        for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(f)) {
            if (center != null && VillageFaction.centerKey(center) == c.centerKey) return center;
        }
        return null;
    }

    /** Credits {@code n} to the player's contract; once met it is held until brought back to its Noble. */
    public static void advance(ServerLevel level, ServerPlayer player, Contract c, int n) {
        if (c == null || c.isComplete()) return;
        c.progress = Math.min(c.required, c.progress + n);
        if (c.isComplete()) {
            player.m_213846_(Component.m_237113_("[Contract] ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_("Contract for " + Contract.factionDisplay(level, c.factionId)
                            + " met: bring it back to its Noble to be paid.").m_130940_(ChatFormatting.YELLOW)));
        }
        ContractData.markDirty(level);
    }

    /** Pays out the player's met contracts of the centre whose Noble he has come back to. */
    public static void payMet(ServerLevel level, ServerPlayer player, long centerKey) {
        List<Contract> mine = ContractData.ACTIVE.get(player.m_20148_());
        if (mine == null) return;
        for (Contract c : List.copyOf(mine)) {
            if (c.centerKey != centerKey || !c.isComplete()) continue;
            mine.remove(c);
            int emeralds = (int) Math.round(c.rewardEmeralds * VRConfig.COMMON.CONTRACT_EMERALD_SCALE.get());
            if (emeralds > 0) {
                ItemStack pay = new ItemStack(Items.f_42616_, emeralds);
                if (!player.m_150109_().m_36054_(pay)) player.m_36176_(pay, false);
            }
            int rep = (int) Math.round(c.rewardRep * VRConfig.COMMON.CONTRACT_REP_SCALE.get());
            FactionReputation.add(level, player.m_20148_(), c.factionId, rep, RepReason.CONTRACT_DONE);
            player.m_213846_(Component.m_237113_("[Contract] ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_("Contract for " + Contract.factionDisplay(level, c.factionId)
                            + " complete: " + emeralds + " emeralds, +" + rep + " standing.")
                            .m_130940_(ChatFormatting.GREEN)));
            ContractData.markDirty(level);
        }
    }

    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.CONTRACTS_ENABLED.get()) return;
        ContractData.ensureLoaded(level);
        long now = level.m_46467_();
        boolean changed = false;
        for (List<Contract> board : ContractData.BOARDS.values()) {
            changed |= board.removeIf(c -> c.expiresAt > 0 && c.expiresAt <= now);
        }
        for (Map.Entry<UUID, List<Contract>> e : ContractData.ACTIVE.entrySet()) {
            for (Contract c : List.copyOf(e.getValue())) {
                // A met contract is owed its pay, never taken away for lateness.
                if (c.expiresAt <= 0 || c.expiresAt > now || c.isComplete()) continue;
                e.getValue().remove(c);
                changed = true;
                FactionReputation.add(level, e.getKey(), c.factionId,
                        -VRConfig.COMMON.CONTRACT_ABANDON_REP_PENALTY.get(), RepReason.CONTRACT_ABANDONED);
                ServerPlayer p = level.m_7654_().m_6846_().m_11259_(e.getKey());
                if (p != null) p.m_213846_(Component.m_237113_("Your contract for "
                        + Contract.factionDisplay(level, c.factionId) + " has run out.").m_130940_(ChatFormatting.YELLOW));
            }
        }
        int decay = VRConfig.COMMON.CONTRACT_MOB_PRESSURE_DECAY.get();
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction == null || faction.id == null || !VillageFactionManager.isAiVillageFaction(faction.id)) continue;
            for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(faction)) {
                if (center == null) continue;
                long key = VillageFaction.centerKey(center);
                Long next = ContractData.NEXT_REFRESH.get(key);
                if (next != null && now < next) continue;
                ContractData.NEXT_REFRESH.put(key, now + VRConfig.COMMON.CONTRACT_BOARD_REFRESH_TICKS.get());
                changed |= ContractGenerator.fill(level, faction, key, ContractData.board(key));
                // The centre sheds pressure once per sample (board refresh), not on every pass.
                if (decay > 0 && ContractData.PRESSURE.containsKey(key)) {
                    ContractData.PRESSURE.computeIfPresent(key, (k, v) -> v > decay ? v - decay : null);
                    changed = true;
                }
            }
        }
        if (changed) ContractData.markDirty(level);
    }
}
