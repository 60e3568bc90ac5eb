package com.example.villagerecruits.expansion;

import com.example.villagerecruits.claim.PlayerClaimRules;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageExpansionData;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.sky.SkyVillages;
import com.example.villagerecruits.sky.service.ServiceStations;
import com.example.villagerecruits.structures.TowerFootprint;
import com.example.villagerecruits.structures.VillageDemolitionManager;
import com.example.villagerecruits.util.VRSpawnChunks;
import com.example.villagerecruits.world.VillageBiomeVeto;
import com.talhanation.recruits.world.RecruitsClaim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

// Spacing rules that decide where a village may be founded: distance to other villages, sky islands, service
// stations, player claims, spawn chunks and vetoed biomes, plus lookups of natural tower placements.
public final class VillageSiteSpacing {
    private VillageSiteSpacing() {}


    private static final ResourceLocation TOWER_STRUCTURE =
            ResourceLocation.fromNamespaceAndPath("village_recruits", "tower_spawner");
    private static List<RandomSpreadStructurePlacement> placements = null;

    public static void reset() { placements = null; NOTIFY_COOLDOWN.clear(); }


    // ----------------------------------------------------------------------------------------- SHARED DISTANCE REGISTRY

    // Returns the centre of any existing/pending village closer than minDist to pos, or null. Covers founded faction
    // centres (CLAIMS + per-faction lists), pending (not yet spawned) expansions, and demolition reservations.
    // When ignoreOwnChunk, ignores candidates that sit in the passed pos's own chunk.
    public static BlockPos conflictingCenter(ServerLevel level, BlockPos pos, int minDist, boolean ignoreOwnChunk) {
        if (level == null || pos == null || minDist <= 0) return null;
        long minDistSq = (long) minDist * minDist;
        int ownCx = pos.m_123341_() >> 4, ownCz = pos.m_123343_() >> 4;
        // CLAIMS + all-centres
        for (BlockPos c : VillageClaimIntegration.getAllCentersWithFactions(level).keySet()) {
            if (c == null) continue;
            if (ignoreOwnChunk && (c.m_123341_()>>4) == ownCx && (c.m_123343_()>>4) == ownCz) continue;
            if (horizontalDistSq(pos.m_123341_(), pos.m_123343_(), c.m_123341_(), c.m_123343_()) < minDistSq) return c;
        }
        // per-faction
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f == null || f.id == null) continue;
            if (VillageClaimIntegration.getCentersForFaction(level, f.id).isEmpty()) continue;
            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                if (c == null) continue;
                if (ignoreOwnChunk && (c.m_123341_()>>4) == ownCx && (c.m_123343_()>>4) == ownCz) continue;
                if (horizontalDistSq(pos.m_123341_(), pos.m_123343_(), c.m_123341_(), c.m_123343_()) < minDistSq) return c;
            }
        }
        // pending natural-tower expansions not yet spawned
        for (com.example.villagerecruits.data.VillageExpansionData.Pending p
                : com.example.villagerecruits.data.VillageExpansionData.get(level).pending) {
            if (p.target == null) continue;
            if (ignoreOwnChunk && (p.target.m_123341_()>>4) == ownCx && (p.target.m_123343_()>>4) == ownCz) continue;
            if (horizontalDistSq(pos.m_123341_(), pos.m_123343_(), p.target.m_123341_(), p.target.m_123343_()) < minDistSq) return p.target;
        }
        // demolition reservations
        for (BlockPos d : com.example.villagerecruits.structures.VillageDemolitionManager.reservedCenters(level)) {
            if (d == null) continue;
            if (ignoreOwnChunk && (d.m_123341_()>>4) == ownCx && (d.m_123343_()>>4) == ownCz) continue;
            if (horizontalDistSq(pos.m_123341_(), pos.m_123343_(), d.m_123341_(), d.m_123343_()) < minDistSq) return d;
        }
        return null;
    }

    // Sky-island-only variant: only faction centres that are sky centres count.
    public static BlockPos conflictingSkyCenter(ServerLevel level, BlockPos pos, int minDist, boolean ignoreOwnChunk) {
        if (level == null || pos == null || minDist <= 0) return null;
        if (com.example.villagerecruits.sky.SkyVillages.SKY_CENTERS.isEmpty()) return null;
        long minDistSq = (long) minDist * minDist;
        int ownCx = pos.m_123341_() >> 4, ownCz = pos.m_123343_() >> 4;
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f == null) continue;
            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                if (c == null) continue;
                if (!com.example.villagerecruits.sky.SkyVillages.isSkyCenter(c)) continue;
                if (ignoreOwnChunk && (c.m_123341_()>>4) == ownCx && (c.m_123343_()>>4) == ownCz) continue;
                if (horizontalDistSq(pos.m_123341_(), pos.m_123343_(), c.m_123341_(), c.m_123343_()) < minDistSq) return c;
            }
        }
        return null;
    }


    // ------------------------------------------------------------------------------------ NATURAL TOWER PLACEMENTS

    // True if an unused (not yet generated) natural tower placement lies within minDist blocks of (x,z).
    public static boolean naturalTowerNear(ServerLevel level, int x, int z, int minDist) {
        return nearestUnusedNaturalTower(level, x, z, minDist) != null;
    }

    // Returns the nearest tower candidate chunk not yet generated whose middle block lies within minDist blocks of
    // (x,z), or null if none.
    public static ChunkPos nearestUnusedNaturalTower(ServerLevel level, int x, int z, int minDist) {
        if (level == null || minDist <= 0) return null;
        List<RandomSpreadStructurePlacement> list = placements(level);
        if (list.isEmpty()) return null;
        long seed = level.m_7328_();
        long minDistSq = (long) minDist * minDist;
        int rChunks = (minDist >> 4) + 1;
        int minCx = (x >> 4) - rChunks, maxCx = (x >> 4) + rChunks;
        int minCz = (z >> 4) - rChunks, maxCz = (z >> 4) + rChunks;
        ChunkPos nearest = null;
        long nearestSq = minDistSq;
        com.example.villagerecruits.data.VillageFactionSaveData generated =
                com.example.villagerecruits.data.VillageFactionSaveData.get(level);
        for (RandomSpreadStructurePlacement pl : list) {
            int spacing = pl.m_205003_();
            if (spacing <= 0) continue;
            int minRx = Math.floorDiv(minCx, spacing), maxRx = Math.floorDiv(maxCx, spacing);
            int minRz = Math.floorDiv(minCz, spacing), maxRz = Math.floorDiv(maxCz, spacing);
            for (int rx = minRx; rx <= maxRx; rx++) {
                for (int rz = minRz; rz <= maxRz; rz++) {
                    ChunkPos cp = pl.m_227008_(seed, rx * spacing, rz * spacing);
                    if (generated.generatedChunks.contains(cp.f_45578_ + "," + cp.f_45579_)) continue;
                    long distSq = horizontalDistSq(x, z, cp.m_151390_(), cp.m_151393_());
                    if (distSq < nearestSq) { nearestSq = distSq; nearest = cp; }
                }
            }
        }
        return nearest;
    }


    // True if (cx,cz) is the chunk a tower placement picks for its region.
    public static boolean isPotentialTowerChunk(ServerLevel level, int cx, int cz) {
        if (level == null) return false;
        List<RandomSpreadStructurePlacement> list = placements(level);
        if (list.isEmpty()) return false;
        long seed = level.m_7328_();
        for (RandomSpreadStructurePlacement pl : list) {
            if (pl.m_205003_() <= 0) continue;
            ChunkPos cp = pl.m_227008_(seed, cx, cz);
            if (cp.f_45578_ == cx && cp.f_45579_ == cz) return true;
        }
        return false;
    }

    // All tower candidate chunks within a square chunk-coordinate radius.
    public static List<ChunkPos> potentialTowerChunksInRadius(ServerLevel level, int centerChunkX, int centerChunkZ, int radiusChunks) {
        List<ChunkPos> out = new ArrayList<>();
        if (level == null || radiusChunks < 0) return out;
        Set<Long> seen = new HashSet<>();
        long seed = level.m_7328_();
        int minCx = centerChunkX - radiusChunks, maxCx = centerChunkX + radiusChunks;
        int minCz = centerChunkZ - radiusChunks, maxCz = centerChunkZ + radiusChunks;
        for (RandomSpreadStructurePlacement placement : placements(level)) {
            int spacing = placement.m_205003_();
            if (spacing <= 0) continue;
            int minRegionX = Math.floorDiv(minCx, spacing), maxRegionX = Math.floorDiv(maxCx, spacing);
            int minRegionZ = Math.floorDiv(minCz, spacing), maxRegionZ = Math.floorDiv(maxCz, spacing);
            for (int rx = minRegionX; rx <= maxRegionX; rx++) {
                for (int rz = minRegionZ; rz <= maxRegionZ; rz++) {
                    ChunkPos candidate = placement.m_227008_(seed, rx * spacing, rz * spacing);
                    if (Math.abs(candidate.f_45578_ - centerChunkX) > radiusChunks) continue;
                    if (Math.abs(candidate.f_45579_ - centerChunkZ) > radiusChunks) continue;
                    if (seen.add(candidate.m_45588_())) out.add(candidate);
                }
            }
        }
        return out;
    }

    // Random-spread placements of the structure sets that contain the tower structure; cached until reset().
    private static List<RandomSpreadStructurePlacement> placements(ServerLevel level) {
        if (placements != null) return placements;
        List<RandomSpreadStructurePlacement> found = new ArrayList<>();
        try {
            Optional<Registry<StructureSet>> reg = level.m_9598_().m_6632_(Registries.f_256998_);
            if (reg.isPresent()) {
                for (StructureSet set : reg.get()) {
                    if (!(set.f_210004_() instanceof RandomSpreadStructurePlacement rs)) continue;
                    for (StructureSet.StructureSelectionEntry e : set.f_210003_()) {
                        Holder<Structure> h = e.f_210026_();
                        if (h == null) continue;
                        Optional<ResourceLocation> id = h.m_203543_().map(k -> k.m_135782_());
                        if (id.isPresent() && TOWER_STRUCTURE.equals(id.get())) { found.add(rs); break; }
                    }
                }
            }
        } catch (Exception ignored) {
            return List.of();
        }
        placements = found;
        return placements;
    }


    // --------------------------------------------------------------------------------- MANUAL SPAWNER VETO + NOTIFY

    private static final HashMap<Long, Long> NOTIFY_COOLDOWN = new HashMap<>();
    private static final long NOTIFY_COOLDOWN_TICKS = 200L;

    // Vetoes a spawner→village conversion (MANUAL) near a service station, inside the spawn chunks, or within the
    // configured min distance (manualMinDistance) of an existing/pending village. Notifies nearby players when vetoing.
    public static boolean vetoManualCenter(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return false;
        // a spawner standing on / next to a village service station never founds a village
        BlockPos station = conflictingStation(level, pos);
        if (station != null) {
            notifyStationTooClose(level, pos, station);
            return true;
        }
        // a manual village can't be founded inside the world-spawn keep-out, whose chunks never unload
        if (com.example.villagerecruits.util.VRSpawnChunks.insideKeepout(level, pos)) {
            notifyInSpawnChunks(level, pos);
            return true;
        }
        int minDist = manualMinDistance();
        if (minDist <= 0) return false;
        // tower columns are exempt from the distance check
        if (TowerFootprint.isTowerColumn(pos)) return false;
        BlockPos tooClose = conflictingCenter(level, pos, minDist, /*ignoreOwnChunk*/true);
        if (tooClose == null) return false;
        notifyTooClose(level, pos, tooClose, minDist);
        return true;
    }

    // Returns a service station pad within the configured keep-out of pos, or null.
    public static BlockPos conflictingStation(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return null;
        if (com.example.villagerecruits.sky.service.ServiceStations.STATIONS.isEmpty()) return null;
        int keep = com.example.villagerecruits.config.VRConfig.COMMON.SKY_SERVICE_VILLAGE_KEEPOUT.get();
        if (keep <= 0) return null;            // disabled
        long keepSq = (long) keep * keep;
        for (BlockPos pad : com.example.villagerecruits.sky.service.ServiceStations.STATIONS.keySet()) {
            if (pad == null) continue;
            if (horizontalDistSq(pos.m_123341_(), pos.m_123343_(), pad.m_123341_(), pad.m_123343_()) < keepSq) return pad;
        }
        return null;
    }

    // Tells players within the notify radius that a service station blocked the village. Throttled per chunk.
    public static void notifyStationTooClose(ServerLevel level, BlockPos pos, BlockPos pad) {
        int radius = com.example.villagerecruits.config.VRConfig.COMMON.MANUAL_VILLAGE_NOTIFY_RADIUS.get();
        if (radius <= 0 || level == null) return;
        long now = level.m_46467_();
        long key = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        Long next = NOTIFY_COOLDOWN.get(key);
        if (next != null && now < next) return;
        NOTIFY_COOLDOWN.put(key, now + NOTIFY_COOLDOWN_TICKS);
        String msg = "\u00a7e[Village] No village here: a service station at " + pad.m_123344_() + " is within "
                + String.valueOf((Object) VRConfig.COMMON.SKY_SERVICE_VILLAGE_KEEPOUT.get())
                + " blocks. A village would claim its pad and could demolish its chests.";
        double r2 = (double) radius * radius;
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_20183_().m_123331_(pos) <= r2) p.m_213846_(Component.m_237113_(msg));
        }
    }

    // Public entry to the throttled "too close" notice; names the kind of site that is too close.
    public static void notifySpawnerVetoed(ServerLevel level, BlockPos pos, BlockPos tooClose, Refusal.Reason reason) {
        notifyTooClose(level, pos, tooClose, reason == Refusal.Reason.SKY_TOO_CLOSE ? skyMinDistance()
                : reason == Refusal.Reason.PLAYER_CLAIM ? PlayerClaimRules.keepOutBlocks() : naturalMinDistance(),
                reason == Refusal.Reason.SKY_TOO_CLOSE ? "a sky island"
                : reason == Refusal.Reason.PLAYER_CLAIM ? "a player claim" : "another one");
    }

    // A spawner-turned-village was declined because it sits in the world-spawn chunks. Explains why, throttled
    // like the other spacing notices.
    private static void notifyInSpawnChunks(ServerLevel level, BlockPos pos) {
        int radius = com.example.villagerecruits.config.VRConfig.COMMON.MANUAL_VILLAGE_NOTIFY_RADIUS.get();
        if (radius <= 0) return;
        if (!consumeNotifyWindow(level, pos)) return;

        int dist = com.example.villagerecruits.util.VRSpawnChunks.chunkDistanceFromSpawn(level, pos);
        int keepout = com.example.villagerecruits.util.VRSpawnChunks.keepoutRadiusChunks();
        Component msg = Component.m_237113_("[Village] ").m_130940_(net.minecraft.ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_("No village can be founded in the world spawn chunks ("
                        + dist + " chunks from spawn; the keep-out is " + keepout + "). Those chunks never unload, "
                        + "so a village there would run for ever. No village was founded here.")
                        .m_130940_(net.minecraft.ChatFormatting.YELLOW));
        broadcastNear(level, pos, radius, msg);
    }

    private static void notifyTooClose(ServerLevel level, BlockPos pos, BlockPos tooClose, int minDist) {
        notifyTooClose(level, pos, tooClose, minDist, "another one");
    }

    // The distance is reported in blocks, matching minDist.
    private static void notifyTooClose(ServerLevel level, BlockPos pos, BlockPos tooClose, int minDist, String what) {
        int radius = com.example.villagerecruits.config.VRConfig.COMMON.MANUAL_VILLAGE_NOTIFY_RADIUS.get();
        if (radius <= 0) return;
        if (!consumeNotifyWindow(level, pos)) return;
        int dist = (int) Math.round(Math.sqrt(horizontalDistSq(
                pos.m_123341_(), pos.m_123343_(), tooClose.m_123341_(), tooClose.m_123343_())));
        Component msg = Component.m_237113_("[Village] ").m_130940_(net.minecraft.ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_("This new village would be too close to " + what + " ("
                        + dist + " blocks away, at [" + tooClose.m_123341_() + ", " + tooClose.m_123343_() + "]; at least "
                        + minDist + " are needed). No village was founded here.")
                        .m_130940_(net.minecraft.ChatFormatting.YELLOW));
        broadcastNear(level, pos, radius, msg);
    }

    // Per-chunk cooldown shared by the spacing notices: the first denial on a spot messages, further denials while
    // the cooldown stands stay quiet. Returns true if this call is clear to message. Expired entries are pruned once
    // the map holds more than 64 keys.
    private static boolean consumeNotifyWindow(ServerLevel level, BlockPos pos) {
        long now = level.m_46467_();
        long key = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        Long next = NOTIFY_COOLDOWN.get(key);
        if (next != null && now < next) return false;
        NOTIFY_COOLDOWN.put(key, now + NOTIFY_COOLDOWN_TICKS);
        if (NOTIFY_COOLDOWN.size() > 64) NOTIFY_COOLDOWN.entrySet().removeIf(e -> e.getValue() <= now);
        return true;
    }

    // Sends msg to every player in this level within radius blocks of pos.
    private static void broadcastNear(ServerLevel level, BlockPos pos, int radius, Component msg) {
        long radiusSq = (long) radius * radius;
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            if (sp.m_9236_() != level) continue;
            if (sp.m_20183_().m_123331_(pos) > radiusSq) continue;
            sp.m_213846_(msg);
        }
    }


    // ================================================================================ SHARED REFUSAL DECISION
    //
    // The decision carries its own Reason and culprit position rather than a boolean, so callers can tell the
    // player why a site was refused.

    public record Refusal(Reason reason, BlockPos at) {
        public enum Reason { STATION, TOO_CLOSE, SKY_TOO_CLOSE, PLAYER_CLAIM, BIOME }

        // One line, no trailing punctuation: callers splice it into their own sentences.
        public String describe() {
            return switch (reason) {
                case STATION        -> "a service station is too close" + where();
                case TOO_CLOSE      -> "another village is too close" + where();
                case SKY_TOO_CLOSE  -> "a sky island is too close" + where();
                case PLAYER_CLAIM   -> "a player claim is too close" + where();
                case BIOME          -> "the biome is vetoed for villages";
            };
        }

        private String where() { return at == null ? "" : " (" + at.m_123344_() + ")"; }
    }

    // null = clear to spawn. Each check names its own culprit so the message can be specific.
    public static Refusal refuseTower(ServerLevel level, BlockPos pos, boolean ignoreOwnChunk) {
        if (level == null || pos == null) return null;

        BlockPos station = conflictingStation(level, pos);
        if (station != null) return new Refusal(Refusal.Reason.STATION, station);

        // Player claims keep villages out; the radius comes from PlayerClaimRules.
        RecruitsClaim playerClaim = PlayerClaimRules.conflictingPlayerClaim(level, pos, PlayerClaimRules.keepOutBlocks());
        if (playerClaim != null)
            return new Refusal(Refusal.Reason.PLAYER_CLAIM, PlayerClaimRules.centerBlock(playerClaim));

        int minDist = naturalMinDistance();
        int skyDist = skyMinDistance();
        if (minDist > 0) {
            BlockPos tooClose = conflictingCenter(level, pos, minDist, ignoreOwnChunk);
            if (tooClose != null) return new Refusal(Refusal.Reason.TOO_CLOSE, tooClose);
        }
        if (skyDist > 0) {
            BlockPos island = conflictingSkyCenter(level, pos, skyDist, ignoreOwnChunk);
            if (island != null) return new Refusal(Refusal.Reason.SKY_TOO_CLOSE, island);
        }
        if (VillageBiomeVeto.isVetoed(level, pos)) return new Refusal(Refusal.Reason.BIOME, null);
        return null;
    }

    public static int naturalMinDistance() {
        return com.example.villagerecruits.config.VRConfig.COMMON.NATURAL_VILLAGE_MIN_DISTANCE.get();
    }
    public static int skyMinDistance() {
        return com.example.villagerecruits.config.VRConfig.COMMON.SKY_MIN_VILLAGE_DISTANCE.get();
    }
    public static int manualMinDistance() {
        return com.example.villagerecruits.config.VRConfig.COMMON.MANUAL_VILLAGE_MIN_DISTANCE.get();
    }

    private static long horizontalDistSq(int x1, int z1, int x2, int z2) {
        long dx = (long) x1 - x2;
        long dz = (long) z1 - z2;
        return dx * dx + dz * dz;
    }
}
