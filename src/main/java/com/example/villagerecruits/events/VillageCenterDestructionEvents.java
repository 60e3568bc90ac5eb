/*
 * Turns the recruit block at an Overworld village center into a multi-hit target instead of an
 * ordinary block. Both event handlers first resolve the hit block to a registered center via
 * registeredCenter, which accepts it only if it is the recruit block closest to a registered
 * center within 48 blocks horizontally. Hits and breaks by players outside the owning faction mark
 * them hostile to that faction. Each break is cancelled and counted in ATTEMPTS, a per-player
 * in-memory map. Ten counted breaks on the same center, each within a minute of the last, remove
 * the center's addon claim and start demolition.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.entities.ai.PlayerHostilityTracker;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.fog.FogManager;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.structures.VillageDemolitionManager;
import com.talhanation.recruits.world.RecruitsClaim;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Serverside hostility marking for attacked village centers and multi-hit center destruction. */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class VillageCenterDestructionEvents {

    private VillageCenterDestructionEvents() {}

    private static final ResourceLocation RECRUIT_BLOCK =
            ResourceLocation.fromNamespaceAndPath("recruits", "recruit_block");
    /**
     * The tenth counted break on one center triggers demolition.
     */
    private static final int REQUIRED_BREAKS = 10;
    /**
     * 1200 ticks, one minute at 20 ticks per second; a longer gap between counted breaks starts
     * the count over.
     */
    private static final long ATTEMPT_TIMEOUT_TICKS = 20L * 60L;

    /**
     * The key comes from VillageFaction.centerKey and is what attempts are matched on, not the
     * position.
     */
    private record Center(BlockPos pos, String owner, long key) {}
    private record Attempt(long centerKey, int completed, long lastTick) {}
    /**
     * Holds one attempt per player, so breaking a different center replaces the old progress and
     * restarts at 1.
     */
    private static final Map<UUID, Attempt> ATTEMPTS = new HashMap<>();

    // Hitting another faction's registered village center marks the player hostile to it.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCenterHit(PlayerInteractEvent.LeftClickBlock event) {
        // Returns unless this is a server-side player hitting a recruits:recruit_block in the
        // Overworld.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ServerPlayer player)
                || level.m_46472_() != Level.f_46428_
                || !RECRUIT_BLOCK.equals(ForgeRegistries.BLOCKS.getKey(
                level.m_8055_(event.getPos()).m_60734_()))) return;
        Center center = registeredCenter(level, event.getPos());
        // Hitting your own faction's center never marks you hostile.
        if (center != null && !center.owner.equals(VRQueries.viewerId(player))) {
            PlayerHostilityTracker.markHostile(center.owner, player.m_20148_(),
                    level.m_46467_());
        }
    }

    /**
     * receiveCanceled lets this handler still count breaks that another handler has already
     * cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onCenterBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // This progressive destruction is an Overworld-only mechanic.
        if (level.m_46472_() != Level.f_46428_) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;

        if (!RECRUIT_BLOCK.equals(ForgeRegistries.BLOCKS.getKey(
                event.getState().m_60734_()))) return;

        // A registered center is never broken directly; each break only counts toward
        // dismantling the village.
        Center center = registeredCenter(level, event.getPos());
        if (center == null) return;
        // Cancelling here keeps the block in place on every path below, including the final
        // demolition.
        event.setCanceled(true);

        String viewer = VRQueries.viewerId(player);
        boolean ownFaction = center.owner.equals(viewer);
        boolean ownLeader = ownFaction && VRQueries.isTeamLeader(player);
        // Faction members who are not the leader lose any progress they had and cannot dismantle
        // their own village.
        if (ownFaction && !ownLeader) {
            ATTEMPTS.remove(player.m_20148_());
            player.m_5661_(Component.m_237113_(
                    "§cOnly your faction leader can dismantle one of your villages."), true);
            return;
        }

        if (!ownFaction) {
            PlayerHostilityTracker.markHostile(center.owner, player.m_20148_(),
                    level.m_46467_());
        }
        // The owning leader skips the defender check, so their breaks always count.
        int defenders = VRQueries.countRecruitsAtCenter(level, center.owner, center.pos);
        if (!ownLeader && defenders > 0) {
            Attempt progress = ATTEMPTS.get(player.m_20148_());
            long now = level.m_46467_();
            // Only stale progress is discarded here, either timed out or with a tick earlier than
            // the stored one. Fresh progress is left as it was, so a defended break neither adds
            // to the count nor resets it.
            if (progress != null && (now < progress.lastTick
                    || now - progress.lastTick > ATTEMPT_TIMEOUT_TICKS)) {
                ATTEMPTS.remove(player.m_20148_());
            }
            player.m_5661_(Component.m_237113_("§cThe village is still defended by "
                    + defenders + " recruit" + (defenders == 1 ? "" : "s")
                    + ". This immune break does not count; defeat them before continuing."), true);
            return;
        }

        long now = level.m_46467_();
        Attempt old = ATTEMPTS.get(player.m_20148_());
        int completed = 1;
        // Example: last counted break at tick 1000. A break at tick 2100 (gap 1100) continues the
        // count, while one at tick 2300 (gap 1300) restarts it at 1.
        if (old != null
                && old.centerKey == center.key
                && now >= old.lastTick
                && now - old.lastTick <= ATTEMPT_TIMEOUT_TICKS) {
            completed = old.completed + 1;
        }
        // Example: completed 3 gives remaining 7 in the message.
        if (completed < REQUIRED_BREAKS) {
            ATTEMPTS.put(player.m_20148_(), new Attempt(center.key, completed, now));
            int remaining = REQUIRED_BREAKS - completed;
            player.m_5661_(Component.m_237113_("§eBreak the village centre "
                    + remaining + " more time" + (remaining == 1 ? "" : "s")
                    + " to destroy it."), true);
            return;
        }

        // Clears every player's progress on this center, not only the breaker's.
        ATTEMPTS.entrySet().removeIf(entry -> entry.getValue().centerKey == center.key);
        // Remove the addon-created claim of this center before demolition removes buildings.
        RecruitsClaim claim = VillageClaimIntegration.getClaimAt(level, center.pos);
        // Only a claim that belongs to the center's faction and was created by the addon is
        // removed. Other claims at that spot stay.
        if (claim != null && center.owner.equals(claim.getOwnerFactionStringID())
                && VillageClaimIntegration.isAddonCreatedClaim(claim)) {
            VillageClaimIntegration.removeClaim(level, claim);
        }
        VillageDemolitionManager.startDemolition(level, center.pos, center.owner);
        player.m_213846_(Component.m_237113_(
                "§6Village dismantled. Its buildings are being removed."));
    }

    /**
     * Picks the nearest center by horizontal distance, ignoring Y, within 48 blocks (squared
     * distance up to 2304). The center only counts if the broken block is its canonical recruit
     * block.
     */
    private static Center registeredCenter(ServerLevel level, BlockPos broken) {
        Center best = null;
        double bestSq = Double.MAX_VALUE;
        for (Map.Entry<BlockPos, String> entry : FogManager.allCenters(level).entrySet()) {
            BlockPos candidate = entry.getKey();
            String owner = entry.getValue();
            if (candidate == null || owner == null || owner.isEmpty()) continue;
            double dx = candidate.m_123341_() - broken.m_123341_();
            double dz = candidate.m_123343_() - broken.m_123343_();
            double sq = dx * dx + dz * dz;
            if (sq <= 48.0d * 48.0d
                    && isCanonicalRecruitBlock(level, candidate, broken)
                    && sq < bestSq) {
                bestSq = sq;
                best = new Center(candidate.m_7949_(), owner,
                        VillageFaction.centerKey(candidate));
            }
        }
        return best;
    }

    /**
     * Whether a recruit block placed at {@code placed} restores the missing center of the nearest
     * registered village: no other recruit block is found in the chunks around that center.
     */
    public static boolean isMissingCenterRepair(ServerLevel level, BlockPos placed) {
        // Unlike registeredCenter, this picks the nearest center without requiring a canonical
        // block, because that block is the one being replaced.
        if (level == null || placed == null) return false;
        Center nearest = null;
        double nearestSq = Double.MAX_VALUE;
        for (Map.Entry<BlockPos, String> entry : FogManager.allCenters(level).entrySet()) {
            BlockPos center = entry.getKey();
            if (center == null || entry.getValue() == null || entry.getValue().isEmpty()) continue;
            double dx = center.m_123341_() - placed.m_123341_();
            double dz = center.m_123343_() - placed.m_123343_();
            double sq = dx * dx + dz * dz;
            if (sq <= 48.0d * 48.0d && sq < nearestSq) {
                nearestSq = sq;
                nearest = new Center(center.m_7949_(), entry.getValue(),
                        VillageFaction.centerKey(center));
            }
        }
        if (nearest == null) return false;
        // An arithmetic shift gives the chunk coordinate and floors negatives: x 37 gives chunk 2,
        // x -1 gives chunk -1.
        int ccx = nearest.pos.m_123341_() >> 4;
        int ccz = nearest.pos.m_123343_() >> 4;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            BlockPos found = VillageFactionManager.findRecruitBlockInLoadedChunk(
                    level, new ChunkPos(ccx + dx, ccz + dz), nearest.pos);
            // Any other recruit block near that center means the center is not missing, so the
            // placement is not a repair.
            if (found != null && !found.equals(placed)) return false;
        }
        return true;
    }

    /**
     * Searches the 3x3 chunks around the center and keeps the recruit block closest to it. On
     * equal distance the first one found is kept.
     */
    private static boolean isCanonicalRecruitBlock(ServerLevel level, BlockPos center,
                                                   BlockPos broken) {
        BlockPos canonical = null;
        double best = Double.MAX_VALUE;
        int ccx = center.m_123341_() >> 4;
        int ccz = center.m_123343_() >> 4;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            BlockPos found = VillageFactionManager.findRecruitBlockInLoadedChunk(
                    level, new ChunkPos(ccx + dx, ccz + dz), center);
            if (found == null) continue;
            double distance = found.m_123331_(center);
            if (canonical == null || distance < best) {
                canonical = found;
                best = distance;
            }
        }
        // If no recruit block is found, canonical stays null and the result is false.
        return broken.equals(canonical);
    }
}
