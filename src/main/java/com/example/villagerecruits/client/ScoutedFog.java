package com.example.villagerecruits.client;

import com.example.villagerecruits.network.VRClientCache;
import com.talhanation.recruits.client.ClientManager;
import com.talhanation.recruits.world.RecruitsClaim;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * Client-side expansion of the scout reveal: the scouted positions,
 * grown to the <i>chunks</i> they cover.
 *
 * <p>Each scouted center reveals its own chunk and, when a known claim covers
 * that chunk, every chunk of that claim's {@code getClaimedChunks()}.
 *
 * <p>Cached against the scouted list identity, the claim count and the claimed chunks.
 */
public final class ScoutedFog {

    private ScoutedFog() { }

    /** Packed chunk keys of the revealed chunks. */
    private static volatile Set<Long> revealed = Set.of();
    private static volatile List<BlockPos> builtFrom = null;
    private static volatile int builtClaimCount = -1;
    private static volatile int builtClaimSig = 0;

    /** Whether the given chunk is revealed. */
    public static boolean isRevealed(int chunkX, int chunkZ) {
        Set<Long> set = current();
        return !set.isEmpty() && set.contains(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    /** Drop fog. */
    public static void clear() {
        revealed = Set.of();
        builtFrom = null;
        builtClaimCount = -1;
    }

    /** Revealed set, rebuilt when the scouted list, the claim count or the claimed chunks change. */
    private static Set<Long> current() {
        List<BlockPos> centers = VRClientCache.scouted;
        // the claim list can change on its own, so a stale expansion would
        // miss claims that arrived after the last build.
        List<RecruitsClaim> claims = ClientManager.recruitsClaims;
        int claimCount = claims == null ? 0 : claims.size();
        int claimSig = claimSignature(claims);
        if (centers == builtFrom && claimCount == builtClaimCount && claimSig == builtClaimSig) return revealed;

        Set<Long> fresh = build(centers, claims);
        // Publish the keys before `builtFrom` so a concurrent reader can never see the
        // new identity paired with the old expansion.
        revealed = fresh;
        builtFrom = centers;
        builtClaimCount = claimCount;
        builtClaimSig = claimSig;
        return fresh;
    }

    /** hash over the chunks of every claim, in order. */
    private static int claimSignature(List<RecruitsClaim> claims) {
        int h = 1;
        if (claims == null) return h;
        for (RecruitsClaim claim : claims) {
            h = 31 * h + 7;
            if (claim == null || claim.getClaimedChunks() == null) continue;
            for (ChunkPos chunk : claim.getClaimedChunks()) {
                h = 31 * h + (chunk == null ? 0 : Long.hashCode(chunk.m_45588_()));
            }
        }
        return h;
    }

    /** chunk keys revealed by scout [centers]. */
    private static Set<Long> build(List<BlockPos> centers, List<RecruitsClaim> claims) {
        if (centers == null || centers.isEmpty()) return Set.of();

        // Expand to the *registered claim*.
        Set<Long> out = new HashSet<>();
        for (BlockPos center : centers) {
            if (center == null) continue;
            int cx = center.m_123341_() >> 4;
            int cz = center.m_123343_() >> 4;

            // Always the center's own chunk, also when no claim covers it.
            out.add(ChunkPos.m_45589_(cx, cz));

            RecruitsClaim owner = claimAt(claims, cx, cz);
            if (owner == null) continue;
            for (ChunkPos chunk : owner.getClaimedChunks()) {
                if (chunk != null) out.add(chunk.m_45588_());
            }
        }
        return out;
    }

    /** claim owning the given chunk, or {@code null} for unclaimed land. */
    private static RecruitsClaim claimAt(List<RecruitsClaim> claims, int chunkX, int chunkZ) {
        if (claims == null) return null;
        for (RecruitsClaim claim : claims) {
            if (claim == null || claim.getClaimedChunks() == null) continue;
            for (ChunkPos chunk : claim.getClaimedChunks()) {
                if (chunk != null && chunk.f_45578_ == chunkX && chunk.f_45579_ == chunkZ) {
                    return claim;
                }
            }
        }
        return null;
    }

}
