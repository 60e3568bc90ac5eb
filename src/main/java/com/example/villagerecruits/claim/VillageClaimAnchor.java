package com.example.villagerecruits.claim;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.world.RecruitsClaim;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * Keeps a village claim centered on its registered village anchor.
 *
 * <p>A village faction is identified by the centers registered via
 * {@link VillageFactionManager}. If a resized claim gets a new
 * {@link RecruitsClaim#getCenter()}, this helper snaps the center back to the
 * registered anchor, as long as that anchor is still inside the claim.
 */
public final class VillageClaimAnchor {

    private VillageClaimAnchor() { }

    /**
     * Find the registered village anchor inside {@code claim}'s current bounds.
     * When several anchors qualify, the one closest to the claim's center wins.
     *
     * @param claim recruits-mod claim
     * @return the matching center {@link BlockPos}, or {@code null} if the claim
     *         has no center or owner, or no registered village falls inside the
     *         claim's chunks.
     */
    public static BlockPos registeredAnchor(RecruitsClaim claim) {
        if (claim == null || claim.getCenter() == null || claim.getOwnerFaction() == null) return null;
        VillageFaction faction = VillageFactionManager.getFaction(claim.getOwnerFactionStringID());
        if (faction == null) return null;

        BlockPos best = null;
        long bestDistance = Long.MAX_VALUE;
        for (BlockPos anchor : VillageFactionManager.getAllCentersOfFaction(faction)) {
            ChunkPos chunk = new ChunkPos(anchor);
            if (!claim.containsChunk(chunk)) continue;
            long dx = (long) chunk.f_45578_ - claim.getCenter().f_45578_;
            long dz = (long) chunk.f_45579_ - claim.getCenter().f_45579_;
            long distance = dx * dx + dz * dz;
            // Ties are broken by the packed position so the choice is stable.
            if (best == null || distance < bestDistance || (distance == bestDistance && anchor.m_121878_() < best.m_121878_())) {
                best = anchor;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Preserve the registered village anchor after a claim resize.
     *
     * <p>Only correct the center when the registered anchor lies inside the
     * accepted bounds.
     *
     * @param previous pre-resize claim (with the existing registered center)
     * @param accepted post-resize claim object returned by the recruits mod
     */
    public static void preserveOnResize(RecruitsClaim previous, RecruitsClaim accepted) {
        if (previous == null || accepted == null || accepted.isRemoved) return;
        BlockPos anchor = registeredAnchor(previous);
        if (anchor != null && accepted.containsChunk(new ChunkPos(anchor))) {
            accepted.setCenter(new ChunkPos(anchor));
        }
    }
}
