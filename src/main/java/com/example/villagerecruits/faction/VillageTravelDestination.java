package com.example.villagerecruits.faction;

import net.minecraft.core.BlockPos;

/**
 * Maps travel destination positions back to the village that owns them.
 */
public final class VillageTravelDestination
{
    private VillageTravelDestination() {}

    /**
     * The faction that owns a center at this position, or null if none does.
     * Checks every center of every faction and compares by chunk column
     * (centerKey).
     */
    public static String ownerOf(BlockPos center)
    {
        if (center == null) return null;
        long key = VillageFaction.centerKey(center);
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction == null) continue;
            for (BlockPos candidate : VillageFactionManager.getAllCentersOfFaction(faction)) {
                if (candidate != null && VillageFaction.centerKey(candidate) == key) {
                    return faction.id;
                }
            }
        }
        return null;
    }

    /** True if any village owns this position. */
    public static boolean exists(BlockPos center)
    {
        return ownerOf(center) != null;
    }

    /** True only if this faction itself owns a center at the position. */
    public static boolean isOwnedBy(BlockPos center, String factionId)
    {
        return factionId != null && factionId.equals(ownerOf(center));
    }

    /**
     * The center of {@code factionId} nearest {@code from}, or null if the
     * faction is unknown or has no centers. With a null {@code from} the first
     * center is returned.
     */
    public static BlockPos nearest(String factionId, BlockPos from)
    {
        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        if (faction == null) return null;
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (center == null) continue;
            double d = from == null ? 0D : center.m_123331_(from);
            if (best == null || d < bestSq) {
                best = center;
                bestSq = d;
            }
        }
        return best;
    }
}
