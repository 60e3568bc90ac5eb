package com.example.villagerecruits.contracts;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/** Draws up the contracts a village offers. */
public final class ContractGenerator {

    /** Base payout of one unit of work. */
    private static final int EMERALDS_PER_KILL = 2;
    private static final int REP_PER_CONTRACT = 5;
    private static final int KILLS_PER_CONTRACT = 5;

    private ContractGenerator() {}

    /** A HUNT contract on the player, posted by the faction at the centre. */
    public static Contract buildBounty(ServerLevel level, VillageFaction faction, long centerKey, UUID playerId) {
        if (faction == null || playerId == null) return null;
        Contract c = new Contract();
        c.type = ContractType.HUNT;
        c.factionId = faction.id;
        c.centerKey = centerKey;
        c.targetPlayer = playerId;
        c.rewardEmeralds = VRConfig.COMMON.BOUNTY_REWARD_EMERALDS.get();
        c.rewardRep = VRConfig.COMMON.BOUNTY_REWARD_REP.get();
        c.expiresAt = level.m_46467_() + VRConfig.COMMON.BOUNTY_LIFETIME_TICKS.get();
        return c;
    }

    /**
     * Tops the board up to the board size: a cull when the village's monster pressure calls for
     * one, a bounty on each faction it is at war with. Returns whether anything was added.
     */
    public static boolean fill(ServerLevel level, VillageFaction faction, long centerKey, List<Contract> board) {
        int size = VRConfig.COMMON.CONTRACT_BOARD_SIZE.get();
        boolean added = false;
        int pressure = ContractData.PRESSURE.getOrDefault(centerKey, 0);
        if (board.size() < size && pressure >= VRConfig.COMMON.CONTRACT_MOB_PRESSURE_FOR_CULL.get()
                && board.stream().noneMatch(c -> c.type == ContractType.CULL_MOBS)) {
            board.add(offer(level, faction, centerKey, ContractType.CULL_MOBS, null));
            added = true;
        }
        for (VillageFaction other : VillageFactionManager.getAllFactions()) {
            if (board.size() >= size) break;
            if (other == null || other.id == null || !FactionTargeting.atWar(faction.id, other.id)) continue;
            if (board.stream().anyMatch(c -> c.type == ContractType.BOUNTY && other.id.equals(c.targetFactionId))) continue;
            board.add(offer(level, faction, centerKey, ContractType.BOUNTY, other.id));
            added = true;
        }
        return added;
    }

    private static Contract offer(ServerLevel level, VillageFaction faction, long centerKey, ContractType type,
                                  String targetFaction) {
        Contract c = new Contract();
        c.type = type;
        c.factionId = faction.id;
        c.centerKey = centerKey;
        c.targetFactionId = targetFaction;
        c.required = KILLS_PER_CONTRACT;
        c.rewardEmeralds = KILLS_PER_CONTRACT * EMERALDS_PER_KILL;
        c.rewardRep = REP_PER_CONTRACT;
        c.expiresAt = level.m_46467_() + VRConfig.COMMON.CONTRACT_OFFER_LIFETIME_TICKS.get();
        return c;
    }
}
