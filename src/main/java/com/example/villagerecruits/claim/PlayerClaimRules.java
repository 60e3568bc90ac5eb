package com.example.villagerecruits.claim;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageExpansionData;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.ClaimEvent;
import com.talhanation.recruits.ClaimEvents;
import com.talhanation.recruits.config.RecruitsServerConfig;
import com.talhanation.recruits.world.RecruitsClaim;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Rules for how player claims coexist with villages.
 *
 * <p>A player claim must keep {@code VRConfig#PLAYER_CLAIM_VILLAGE_MIN_DISTANCE}
 * blocks (measured from the claimed-chunk edge) from every village centre and
 * every pending village expansion target.</p>
 */
public final class PlayerClaimRules {
    public static final int PLAYER_CLAIM_AGGRESSION_DISTANCE_BLOCKS = 600;

    public static final int PLAYER_CLAIM_OPERATION_RANGE_BLOCKS = 1000;

    /**
     * Clearance every claimed chunk must keep from any village or pending
     * settlement. Read live from the config.
     */
    public static int keepOutBlocks() {
        return VRConfig.COMMON.PLAYER_CLAIM_VILLAGE_MIN_DISTANCE.get();
    }

    /**
     * Cancels a newly created player claim when any of its claimed chunks is too
     * close to a village or pending settlement, refunds the creation cost to the
     * submitting leader and tells them the nearest conflicting site.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onClaimCreated(ClaimEvent.Updated event) {
        if (!event.isNew()) return;
        ServerLevel level = event.getLevel();
        RecruitsClaim claim = event.getClaim();
        if (claim == null || isAddonVillage(level, claim)) return;

        int clearance = keepOutBlocks();
        BlockPos conflict = nearestVillageOrPendingTower(level, claim, clearance);
        if (conflict == null) return;

        event.setCanceled(true);
        refundCreationCost(level, claim);

        for (ServerPlayer p : level.m_6907_()) {
            if (isSubmittingLeader(claim, p)) {
                p.m_213846_(Component.m_237113_("[Claim] This new claim is too close to a village or settlement under construction. Keep every claimed chunk edge at least "
                        + clearance + " blocks away (nearest site: "
                        + conflict.m_123341_() + ", " + conflict.m_123343_() + ")."));
            }
        }
        // Broadcast the claims again on the next tick so clients drop the rejected claim.
        level.m_7654_().execute(() -> {
            if (ClaimEvents.recruitsClaimManager != null) {
                ClaimEvents.recruitsClaimManager.broadcastClaimsToAll(level);
            }
        });
    }

    /** Give back the item cost of creating the rejected claim. */
    private static void refundCreationCost(ServerLevel level, RecruitsClaim rejected) {
        int cost = RecruitsServerConfig.ClaimingCost.get();
        if (RecruitsServerConfig.CascadeThePriceOfClaims.get()) {
            // With cascading prices the cost scales with the number of claims the faction owns.
            int otherClaims = 0;
            for (RecruitsClaim existing : ClaimEvents.recruitsClaimManager.getAllClaims()) {
                if (rejected.getOwnerFactionStringID().equals(existing.getOwnerFactionStringID())) {
                    otherClaims++;
                }
            }
            cost *= (otherClaims + 1);
        }
        if (cost <= 0) return;
        for (ServerPlayer p : level.m_6907_()) {
            if (!isSubmittingLeader(rejected, p)) continue;
            if (p.m_7500_()) return;
            ItemStack refund = new ItemStack(Items.f_42616_, cost);
            if (!p.m_150109_().m_36054_(refund)) {
                p.m_36176_(refund, false);
            }
            return;
        }
    }

    private static boolean isSubmittingLeader(RecruitsClaim claim, ServerPlayer p) {
        return claim != null && p != null && claim.getPlayerInfo() != null
                && p.m_20148_().equals(claim.getPlayerInfo().getUUID())
                && claim.getOwnerFactionStringID().equals(teamId(p));
    }

    /**
     * True for claims owned by an AI village faction or centred on a village.
     * Every other claim counts as a player claim.
     */
    public static boolean isAddonVillage(ServerLevel level, RecruitsClaim claim) {
        if (claim == null) return false;
        String owner = claim.getOwnerFactionStringID();
        return VillageFactionManager.isAiVillageFaction(owner)
                || VillageClaimIntegration.claimCenterIsVillage(level, claim);
    }

    public static boolean isPlayerClaim(ServerLevel level, RecruitsClaim claim) {
        return claim != null && !claim.isRemoved && !isAddonVillage(level, claim);
    }

    public static List<RecruitsClaim> playerClaims(ServerLevel level) {
        List<RecruitsClaim> out = new ArrayList<>();
        if (level == null || ClaimEvents.recruitsClaimManager == null) return out;
        for (RecruitsClaim claim : ClaimEvents.recruitsClaimManager.getAllClaims()) {
            if (isPlayerClaim(level, claim)) out.add(claim);
        }
        return out;
    }

    /**
     * The nearest player claim of a faction at war with {@code factionId}, within
     * {@code maxRange} of {@code from} (edge distance), or {@code null}.
     */
    public static RecruitsClaim nearestHostilePlayerClaim(ServerLevel level, BlockPos from, String factionId, double maxRange) {
        if (level == null || from == null || factionId == null) return null;
        double maxSq = maxRange * maxRange;
        return playerClaims(level).stream()
                .filter(c -> !factionId.equals(c.getOwnerFactionStringID()))
                .filter(c -> FactionTargeting.atWar(factionId, c.getOwnerFactionStringID()))
                .filter(c -> edgeDistanceSq(c, from) <= maxSq)
                .min(Comparator.comparingDouble(c -> edgeDistanceSq(c, from)))
                .orElse(null);
    }

    /**
     * Returns the nearest player claim whose claimed-chunk edge is within
     * {@code distance} blocks of {@code pos}, or {@code null}.
     */
    public static RecruitsClaim conflictingPlayerClaim(ServerLevel level, BlockPos pos, int distance) {
        RecruitsClaim best = null;
        double bestSq = (double) distance * distance;
        for (RecruitsClaim claim : playerClaims(level)) {
            double d = edgeDistanceSq(claim, pos);
            if (d < bestSq) { bestSq = d; best = claim; }
        }
        return best;
    }

    /** Representative block for a claim: the middle of its centre chunk at y 64. */
    public static BlockPos centerBlock(RecruitsClaim claim) {
        ChunkPos c = claim == null ? null : claim.getCenter();
        return c == null ? BlockPos.f_121853_ : new BlockPos(c.m_45604_() + 8, 64, c.m_45605_() + 8);
    }

    /** True when some player claim is centred on the same chunk as {@code target}. */
    public static boolean isPlayerClaimCenter(ServerLevel level, BlockPos target) {
        if (level == null || target == null) return false;
        int cx = target.m_123341_() >> 4;
        int cz = target.m_123343_() >> 4;
        for (RecruitsClaim claim : playerClaims(level)) {
            ChunkPos center = claim.getCenter();
            if (center != null && center.f_45578_ == cx && center.f_45579_ == cz) return true;
        }
        return false;
    }

    /** Nearest village centre or pending expansion target within {@code distance}. */
    private static BlockPos nearestVillageOrPendingTower(ServerLevel level, RecruitsClaim claim, int distance) {
        BlockPos nearest = null;
        double best = (double) distance * distance;
        for (BlockPos p : VillageClaimIntegration.getAllCentersWithFactions(level).keySet()) {
            double d = edgeDistanceSq(claim, p);
            if (d < best) { best = d; nearest = p; }
        }
        for (VillageExpansionData.Pending pending : VillageExpansionData.get(level).pending) {
            double d = edgeDistanceSq(claim, pending.target);
            if (d < best) { best = d; nearest = pending.target; }
        }
        return nearest;
    }

    /**
     * Squared distance from {@code point} to the nearest edge (block granularity)
     * of any chunk in {@code claim}. {@link Double#MAX_VALUE} if no chunks.
     */
    public static double edgeDistanceSq(RecruitsClaim claim, BlockPos point) {
        double best = Double.MAX_VALUE;
        if (claim == null || point == null) return best;
        for (ChunkPos c : claim.getClaimedChunks()) {
            int dx = point.m_123341_() < c.m_45604_() ? c.m_45604_() - point.m_123341_()
                    : (point.m_123341_() > c.m_45608_() ? point.m_123341_() - c.m_45608_() : 0);
            int dz = point.m_123343_() < c.m_45605_() ? c.m_45605_() - point.m_123343_()
                    : (point.m_123343_() > c.m_45609_() ? point.m_123343_() - c.m_45609_() : 0);
            best = Math.min(best, (double) dx * dx + (double) dz * dz);
        }
        return best;
    }

    private static String teamId(ServerPlayer p) {
        return p.m_5647_() == null ? "" : p.m_5647_().m_5758_();
    }
}
