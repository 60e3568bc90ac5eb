package com.example.villagerecruits.faction;

import com.example.villagerecruits.claim.VillageClaimIntegration;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Resolves which village a given player is currently present in.
 */
public final class PlayerVillageResolver {

    public record Target(String factionId, BlockPos center) {}

    private PlayerVillageResolver() {}

    /**
     * @return the registered village the player is standing in (claims win), otherwise the
     *         nearest center of the player's own faction, or null if there is none
     */
    public static Target resolve(ServerLevel level, ServerPlayer player) {
        if (level == null || player == null) return null;
        BlockPos pos = player.m_20183_();

        // 1) Standing in a claimed village chunk.
        String claimOwner = VillageClaimIntegration.getFactionIdAt(level, pos);
        if (claimOwner != null) {
            BlockPos center = VillageClaimIntegration.getClaimCenterAt(level, pos);
            if (center == null) {
                VillageFaction owner = VillageFactionManager.getFaction(claimOwner);
                center = VillageFactionManager.getNearestCenterOfFaction(level,
                        owner, pos);
            }
            if (center != null) {
                long centerKey = VillageFaction.centerKey(center);
                boolean registeredVillage = VillageClaimIntegration.getAllCentersWithFactions(level).entrySet().stream()
                        .anyMatch(entry -> claimOwner.equals(entry.getValue())
                                && VillageFaction.centerKey(entry.getKey()) == centerKey);
                return registeredVillage ? new Target(claimOwner, center) : null;
            }
            // A claim chunk with no claimed village attached is not a village.
            return null;
        }

        // 2) Otherwise the nearest center of the player's own faction.
        VillageFaction faction = VillageFactionManager.getFactionForPlayer(player);
        if (faction == null) return null;
        BlockPos center = VillageFactionManager.getNearestCenterOfFaction(level,
                faction, pos);
        if (center == null) return null;
        return new Target(faction.id, center);
    }
}
