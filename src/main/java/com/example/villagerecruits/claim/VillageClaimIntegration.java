/*
 * Reads and changes the claim registry of the Recruits library for village factions: it finds
 * which faction owns a chunk, tests whether claims are near a position, resolves a claim's village
 * centre, creates 7x7 village claims, renames them, and transfers or removes them. Every claim
 * read goes through getClaimData, which uses the level returned by getOverworld, so callers may
 * pass any ServerLevel. Centre lookups first ask claimCenterIsVillage, which uses a tick-stamped
 * cache. They then call resolvedVillageCenter, which hands off to resolveRecordedVillageCenter;
 * that method can rewrite the city plan, faction centres and ownership data, so getters such as
 * getCentersForFaction may also write. Two plain static HashMaps with no locking cache ground
 * height and village status for each centre chunk. Each change updates the save data first and
 * then the live claim manager, through addOrUpdateClaim or through load followed by
 * broadcastClaimsToAll.
 */
package com.example.villagerecruits.claim;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.recruits.world.RecruitsClaimSaveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Stateless apart from the two static caches; every member is static and works on the claim list
 * of a single level.
 */
public class VillageClaimIntegration {

    /** TTL (tick server) della cache altezza centro claim. */
    private static final long CENTER_Y_TTL = 1200; // ~60s

    /**
     * Size cap shared by CENTER_Y and CLAIM_IS_VILLAGE. When a map reaches it, the whole map is
     * cleared before the new entry goes in, so neither map ever holds more than 4096 entries.
     */
    private static final int CENTER_Y_MAX = 4096;

    /**
     * Returns the level reached through m_7654_().m_129783_(). getClaimData, the create, rename
     * and transfer methods all go through it, so claim data comes from that one level whichever
     * level the caller holds.
     */
    private static ServerLevel getOverworld(ServerLevel level) {
        return level.m_7654_().m_129783_();
    }

    /**
     * Scans every claim in list order and returns the owner of the first claim whose chunks
     * contain pos's chunk. It compares no centres. It has no null guard on level or the save data,
     * and unlike getClaimAt it lets exceptions propagate.
     */
    public static String getFactionIdAtClaimCenter(ServerLevel level, BlockPos pos) {
        if (pos == null) return null;
        ChunkPos chunk = new ChunkPos(pos);
        RecruitsClaimSaveData data = getClaimData(level);
        List<RecruitsClaim> allClaims = data.getAllClaims();
        for (RecruitsClaim c : allClaims) {
            if (c.containsChunk(chunk)) return c.getOwnerFactionStringID();
        }
        return null;
    }

    /**
     * Same first-match scan, but returns the claim itself. Any Throwable becomes null, so a
     * failure cannot be told apart from "no claim here".
     */
    public static RecruitsClaim getClaimAt(ServerLevel level, BlockPos pos) {
        if (pos == null) return null;
        ChunkPos chunk = new ChunkPos(pos);
        try {
            for (RecruitsClaim c : getClaimData(level).getAllClaims()) {
                if (c.containsChunk(chunk)) return c;
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The null check must come first, because building the factionId::equals method reference on a
     * null target throws at once.
     */
    public static boolean claimOfFactionWithin(ServerLevel level, String factionId, BlockPos pos, double radius) {
        if (factionId == null) return false;
        return claimWithin(level, pos, radius, factionId::equals);
    }

    /** True se un chunk di un claim il cui owner soddisfa ownerTest dista al massimo radius blocchi (XZ) da pos. */
    public static boolean claimWithin(ServerLevel level, BlockPos pos, double radius, Predicate<String> ownerTest) {
        // A negative radius always gives false. A radius of 0 matches only when pos lies inside or
        // on the edge of a claimed chunk. Distances are compared squared, so no square root is
        // taken. Any Throwable ends the search with false.
        if (level == null || pos == null || ownerTest == null || radius < 0.0) return false;
        double r2 = radius * radius;
        try {
            for (RecruitsClaim c : getClaimData(level).getAllClaims()) {
                if (c == null) continue;
                String owner = c.getOwnerFactionStringID();
                if (owner == null || !ownerTest.test(owner)) continue;
                List<ChunkPos> chunks = c.getClaimedChunks();
                if (chunks == null) continue;
                for (ChunkPos cp : chunks) {
                    if (cp == null) continue;
                    // distanza dal bordo del chunk (0 se pos è dentro)
                    double dx = Math.max(0,
                            Math.max(cp.m_45604_() - pos.m_123341_(), pos.m_123341_() - cp.m_45608_()));
                    double dz = Math.max(0,
                            Math.max(cp.m_45605_() - pos.m_123343_(), pos.m_123343_() - cp.m_45609_()));
                    // Worked case: if m_45604_ is 16, m_45608_ is 31 and pos x is 40, then dx =
                    // max(0, max(-24, 9)) = 9. With dz 0 and radius 10, 81 <= 100, so the method
                    // returns true on this first matching chunk without looking further.
                    if (dx * dx + dz * dz <= r2) return true;
                }
            }
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Takes the first claim containing pos's chunk and does not check claimCenterIsVillage. The
     * centre comes from resolvedVillageCenter, which may write faction, plan and ownership data.
     */
    public static BlockPos getClaimCenterAt(ServerLevel level, BlockPos pos) {
        if (pos == null) return null;
        ChunkPos chunk = new ChunkPos(pos);
        RecruitsClaimSaveData data = getClaimData(level);
        for (RecruitsClaim c : data.getAllClaims()) {
            if (c.containsChunk(chunk)) return resolvedVillageCenter(level, c);
        }
        return null;
    }

    /** Chunk centro → {altezza suolo, gametime}. */
    private static final Map<Long, long[]> CENTER_Y = new HashMap<>();

    /**
     * Village status expires after 200 units of m_46467_, while ground height (CENTER_Y_TTL) lasts
     * 1200, so status is recomputed six times as often.
     */
    private static final long CLAIM_VILLAGE_TTL = 200;

    /** Chunk centro → {1 se villaggio / 0 altrimenti, gametime}. */
    private static final Map<Long, long[]> CLAIM_IS_VILLAGE = new HashMap<>();

    /**
     * Ground height under the centre chunk, keyed by chunk.m_45588_(). The key holds no level, so
     * a height stored for one level is returned for the same chunk in any level.
     */
    private static int claimCenterY(net.minecraft.server.level.ServerLevel level,
                                    net.minecraft.world.level.ChunkPos chunk, int x, int z) {
        long key = chunk.m_45588_();
        long now = level.m_46467_();
        long[] hit = CENTER_Y.get(key);
        // Worked case: an entry stamped at 5000 is reused up to a query at 6199 and recomputed at
        // 6200. The now >= stamp test also rejects entries stamped later than the current value.
        if (hit != null && now - hit[1] < CENTER_Y_TTL && now >= hit[1]) {
            return (int) hit[0];
        }
        int y = com.example.villagerecruits.structures.RoadGround.groundCenterY(level, x, z);
        // Clearing before the put keeps the map at or below CENTER_Y_MAX. The cost is that every
        // cached height is dropped at once.
        if (CENTER_Y.size() >= CENTER_Y_MAX) CENTER_Y.clear();
        CENTER_Y.put(key, new long[]{y, now});
        return y;
    }

    /**
     * Empties both caches. invalidateClaimVillageCache keeps the heights and drops only the
     * village flags.
     */
    public static void clearCenterYCache() {
        CENTER_Y.clear();
        CLAIM_IS_VILLAGE.clear();
    }

    public static void invalidateClaimVillageCache() {
        CLAIM_IS_VILLAGE.clear();
    }

    /**
     * Uses the chunk of the registered anchor when there is one, otherwise the claim's own centre
     * chunk. A claim with no owner is never a village. AI village factions return true before the
     * cache is read, so their result is never stored.
     */
    public static boolean claimCenterIsVillage(net.minecraft.server.level.ServerLevel level,
                                                com.talhanation.recruits.world.RecruitsClaim claim) {
        if (level == null || claim == null) return false;
        // Prefer the chunk of the registered anchor over claim.getCenter().
        BlockPos registeredAnchor = VillageClaimAnchor.registeredAnchor(claim);
        net.minecraft.world.level.ChunkPos chunk = registeredAnchor != null
                ? new net.minecraft.world.level.ChunkPos(registeredAnchor) : claim.getCenter();
        if (chunk == null) return false;
        String owner = claim.getOwnerFactionStringID();
        if (owner == null) return false;
        // AI village factions always count as villages.
        if (com.example.villagerecruits.faction.VillageFactionManager.isAiVillageFaction(owner)) return true;

        // The cache key is the chunk alone and takes no account of the owner or level. Entries
        // follow the same freshness rule as claimCenterY, with CLAIM_VILLAGE_TTL in place of
        // CENTER_Y_TTL.
        long key = chunk.m_45588_();
        long now = level.m_46467_();
        long[] hit = CLAIM_IS_VILLAGE.get(key);
        if (hit != null && now - hit[1] < CLAIM_VILLAGE_TTL && now >= hit[1]) {
            return hit[0] != 0;
        }
        // Midpoint of the chunk in blocks: for f_45578_ = -3 this gives -48 + 8 = -40.
        int cx = chunk.f_45578_ * 16 + 8;
        int cz = chunk.f_45579_ * 16 + 8;
        BlockPos centerPos = new BlockPos(cx, claimCenterY(level, chunk, cx, cz), cz);
        // With readable terrain the physical anchor decides; otherwise fall back to existing evidence or a
        // registered centre in this chunk.
        boolean readable = com.example.villagerecruits.faction.VillageCenterEvidence.readable(level, centerPos);
        // When the terrain is readable, only a physical anchor counts, and older evidence or a
        // registered centre cannot make it true. When it is not readable, either of those is
        // enough. The result is stored as 1 or 0 with the current stamp.
        boolean village = readable
                ? com.example.villagerecruits.faction.VillageCenterEvidence.hasPhysicalAnchor(level, centerPos)
                : com.example.villagerecruits.faction.VillageCenterEvidence.exists(level, centerPos)
                        || registeredCenterInChunk(chunk);
        // Same clear-on-full rule as CENTER_Y, with the same cap.
        if (CLAIM_IS_VILLAGE.size() >= CENTER_Y_MAX) CLAIM_IS_VILLAGE.clear();
        CLAIM_IS_VILLAGE.put(key, new long[]{village ? 1 : 0, now});
        return village;
    }

    /** True if any faction has a registered centre in this exact chunk. */
    private static boolean registeredCenterInChunk(net.minecraft.world.level.ChunkPos chunk) {
        // Holds FACTION_LOCK while it walks every faction and every centre. It returns true for a
        // centre of any faction, not only the claim owner. The >> 4 shift rounds down, so block -1
        // and block -16 fall in chunk -1 and block -17 in chunk -2.
        synchronized (com.example.villagerecruits.faction.VillageFactionManager.FACTION_LOCK) {
            for (VillageFaction faction : com.example.villagerecruits.faction.VillageFactionManager.getAllFactions()) {
                if (faction == null) continue;
                for (BlockPos c : com.example.villagerecruits.faction.VillageFactionManager.getAllCentersOfFaction(faction)) {
                    if (c != null && (c.m_123341_() >> 4) == chunk.f_45578_
                            && (c.m_123343_() >> 4) == chunk.f_45579_) return true;
                }
            }
        }
        return false;
    }

    // ===================================================================
    // GETTER CENTRI E ALTRI
    // ===================================================================

    /** Resolves the village centre of a claim: the owning faction's recorded centre if the faction exists,
     *  otherwise the ground-level middle of the claim chunk. */
    private static BlockPos resolvedVillageCenter(ServerLevel level, RecruitsClaim claim) {
        // A claim without its own centre chunk gives null even when a registered anchor exists,
        // because this check runs before the anchor is read.
        if (claim == null || claim.getCenter() == null) return null;
        // Prefer the chunk of the registered anchor over claim.getCenter().
        BlockPos registeredAnchor = VillageClaimAnchor.registeredAnchor(claim);
        ChunkPos chunk = registeredAnchor != null ? new ChunkPos(registeredAnchor) : claim.getCenter();
        String owner = claim.getOwnerFactionStringID();
        // If the owner is a known faction, the centre comes from resolveRecordedVillageCenter and
        // may rewrite stored data. Otherwise, or with no owner, the result is the chunk midpoint
        // at ground height and nothing is written.
        if (owner != null) {
            VillageFaction faction = VillageFactionManager.getFaction(owner);
            if (faction != null) return resolveRecordedVillageCenter(level, chunk, faction);
        }
        int x = chunk.f_45578_ * 16 + 8;
        int z = chunk.f_45579_ * 16 + 8;
        return new BlockPos(x, claimCenterY(level, chunk, x, z), z);
    }

    /** Aligns the city plan, the faction registry and the centre ownership of one claim chunk with the exact
     *  centre found there, and returns that centre. */
    public static BlockPos resolveRecordedVillageCenter(ServerLevel level, ChunkPos chunk, VillageFaction faction) {
        // Computes the chunk midpoint first. It is never null, so the method returns null only
        // when level or chunk is null.
        if (level == null || chunk == null) return null;
        int x = chunk.f_45578_ * 16 + 8;
        int z = chunk.f_45579_ * 16 + 8;
        BlockPos midpoint = new BlockPos(x, claimCenterY(level, chunk, x, z), z);
        BlockPos saved = null;
        if (faction != null) {
            // Takes the first of the faction's centres, in the order getAllCentersOfFaction
            // returns them, whose block coordinates shifted by 4 equal this chunk. This read is
            // made outside FACTION_LOCK.
            for (BlockPos candidate : VillageFactionManager.getAllCentersOfFaction(faction)) {
                if (candidate != null && (candidate.m_123341_() >> 4) == chunk.f_45578_
                        && (candidate.m_123343_() >> 4) == chunk.f_45579_) {
                    saved = candidate;
                    break;
                }
            }
        }
        // The plan manager is loaded before the lookup. The plan is looked up by the midpoint, not
        // by the saved centre.
        com.example.villagerecruits.structures.cityplan.CityPlanManager.ensureLoaded(level);
        com.example.villagerecruits.structures.cityplan.CityPlan plan =
                com.example.villagerecruits.structures.cityplan.CityPlanManager.getByCenter(midpoint);
        // Priority: city plan centre, then the recorded centre in this chunk, then the chunk midpoint.
        BlockPos preferred = plan != null && plan.center != null ? plan.center : saved != null ? saved : midpoint;
        // A Recruits block found in the loaded chunk overrides the preferred position.
        BlockPos physical = com.example.villagerecruits.faction.VillageFactionManager
                .findRecruitBlockInLoadedChunk(level, chunk, preferred);
        // Worked case: with no plan, a saved centre in this chunk and no Recruits block found,
        // exact is the saved centre. If a block is found, it wins over all three sources.
        BlockPos exact = physical != null ? physical : preferred;
        // The plan centre is rewritten, and the plan marked with markDirtyExternal, only when a
        // physical block was found and differs from it. A position that came only from the
        // preferred chain never changes the plan.
        if (physical != null && plan != null && !physical.equals(plan.center)) {
            plan.center = physical;
            com.example.villagerecruits.structures.cityplan.CityPlanManager
                    .markDirtyExternal(level);
        }
        // A null faction skips every registry and ownership write. transferAllClaimsOwner passes
        // null when the old faction no longer exists.
        if (faction != null && exact != null) {
            boolean changed = false;
            synchronized (VillageFactionManager.FACTION_LOCK) {
                // The main centre is replaced only when it lies in this chunk and differs from
                // exact. Centres in other chunks are never touched.
                if (faction.center != null && (faction.center.m_123341_() >> 4) == chunk.f_45578_
                        && (faction.center.m_123343_() >> 4) == chunk.f_45579_ && !faction.center.equals(exact)) {
                    faction.center = exact;
                    changed = true;
                }
                // Every additional centre in this chunk is set to exact, so several entries can
                // become equal. dedupeCenters then merges them while the lock is still held.
                for (int i = 0; i < faction.additionalCenters.size(); i++) {
                    BlockPos candidate = faction.additionalCenters.get(i);
                    if (candidate == null || (candidate.m_123341_() >> 4) != chunk.f_45578_
                            || (candidate.m_123343_() >> 4) != chunk.f_45579_ || candidate.equals(exact)) continue;
                    faction.additionalCenters.set(i, exact);
                    changed = true;
                }
                if (changed) faction.dedupeCenters();
            }
            // Runs after the lock is released and only when a centre moved. It calls m_77762_ on
            // the faction save data, realigns the NPC group for the chunk, then removes this
            // faction's other ownership entries in the chunk and records exact. Worked case: an
            // old entry at (35,70,40) in chunk (2,2) is dropped in favour of exact (38,71,42).
            if (changed) {
                com.example.villagerecruits.data.VillageFactionSaveData.get(level).m_77762_();
                com.example.villagerecruits.npcgroups.VillageNPCGroupManager
                        .realignCenterGroup(level, faction.id, chunk, exact);
                com.example.villagerecruits.data.VillageCenterOwnershipData ownership =
                        com.example.villagerecruits.data.VillageCenterOwnershipData.get(level);
                ownership.centerOwners.entrySet().removeIf(entry -> faction.id.equals(entry.getValue())
                        && (entry.getKey().m_123341_() >> 4) == chunk.f_45578_
                        && (entry.getKey().m_123343_() >> 4) == chunk.f_45579_ && !entry.getKey().equals(exact));
                ownership.setOwner(exact, faction.id);
            }
        }
        return exact;
    }

    /** Restituisce tutti i centri villaggio dei claim ATTUALI di proprietà di factionId */
    public static List<BlockPos> getCentersForFaction(ServerLevel level, String factionId) {
        // Always returns a new mutable list, which is empty when an argument is null, there is no
        // save data or there are no claims.
        List<BlockPos> result = new ArrayList<>();
        if (level == null || factionId == null) return result;
        
        RecruitsClaimSaveData data = getClaimData(level);
        if (data == null) return result;
        
        List<RecruitsClaim> allClaims = data.getAllClaims();
        if (allClaims == null || allClaims.isEmpty()) return result;
        
        for (RecruitsClaim claim : allClaims) {
            if (claim == null) continue;
            String owner = claim.getOwnerFactionStringID();
            if (owner == null || !owner.equals(factionId)) continue;

            // Claims without their own centre chunk are skipped here even though
            // claimCenterIsVillage would fall back to an anchor.
            ChunkPos chunk = claim.getCenter();
            if (chunk == null) continue;

            // Only claims whose centre is a village contribute centres.
            if (!claimCenterIsVillage(level, claim)) continue;

            // The order of the result follows the claim list. Each call may write through
            // resolveRecordedVillageCenter.
            BlockPos center = resolvedVillageCenter(level, claim);
            if (center != null) result.add(center);
        }
        
        return result;
    }

    /**
     * Applies the same filters as getCentersForFaction but skips resolving centres, so it causes
     * no registry, plan or ownership writes. With a non-null level and centre,
     * resolvedVillageCenter never returns null, so under the same cache state the count matches
     * that list's size.
     */
    public static int countCentersForFaction(ServerLevel level, String factionId) {
        if (level == null || factionId == null) return 0;

        RecruitsClaimSaveData data = getClaimData(level);
        if (data == null) return 0;

        List<RecruitsClaim> allClaims = data.getAllClaims();
        if (allClaims == null || allClaims.isEmpty()) return 0;

        int n = 0;
        for (RecruitsClaim claim : allClaims) {
            if (claim == null) continue;
            String owner = claim.getOwnerFactionStringID();
            if (owner == null || !owner.equals(factionId)) continue;
            if (claim.getCenter() == null || !claimCenterIsVillage(level, claim)) continue;
            n++;
        }
        return n;
    }


    /** Restituisce tutti i centri villaggio con l'ID della fazione proprietaria del claim */
    public static Map<BlockPos, String> getAllCentersWithFactions(ServerLevel level) {
        // The map is keyed by resolved centre. If two claims resolve to the same BlockPos, the
        // later claim's faction overwrites the earlier one. There is no null guard on level or
        // save data.
        Map<BlockPos, String> result = new HashMap<>();
        RecruitsClaimSaveData data = getClaimData(level);
        for (RecruitsClaim claim : data.getAllClaims()) {
            ChunkPos chunk = claim.getCenter();
            if (chunk == null) continue;
            String faction = claim.getOwnerFactionStringID();
            if (faction == null) continue;
            if (!claimCenterIsVillage(level, claim)) continue;

            BlockPos center = resolvedVillageCenter(level, claim);
            if (center != null) result.put(center, faction);
        }
        return result;
    }

    /** Restituisce gli ID delle fazioni "village_" che possiedono almeno un claim */
    public static Collection<String> getAllVillageFactionIDs(ServerLevel level) {
        // The set keeps one copy of each id. Only the "village_" prefix of the owner id is tested,
        // with no village-centre check, so factions whose claims fail claimCenterIsVillage are
        // still included.
        Set<String> result = new HashSet<>();
        RecruitsClaimSaveData data = getClaimData(level);
        for (RecruitsClaim claim : data.getAllClaims()) {
            String faction = claim.getOwnerFactionStringID();
            if (faction != null && faction.startsWith("village_")) {
                result.add(faction);
            }
        }
        return result;
    }

    /** RecruitsClaimSaveData dell'overworld */
    static RecruitsClaimSaveData getClaimData(ServerLevel level) {
        // Every read and write of the claim list goes through here, so all of them use the level
        // from getOverworld.
        return RecruitsClaimSaveData.get(getOverworld(level));
    }

    /**
     * Chunk rivendicati → fazione proprietaria, in un solo passaggio sui claim.
     * Chiave: (x << 32) | (z & 0xFFFFFFFF). In caso di sovrapposizione vince l'ultimo claim.
     */
    public static Map<Long, String> claimedChunkOwners(ServerLevel level) {
        // Worked key: chunk (1, -1) becomes 0x00000001FFFFFFFF. Masking z stops a negative z from
        // filling the high 32 bits through sign extension.
        Map<Long, String> out = new HashMap<>();
        if (level == null) return out;
        try {
            for (com.talhanation.recruits.world.RecruitsClaim c : getClaimData(level).getAllClaims()) {
                if (c == null) continue;
                String owner = c.getOwnerFactionStringID();
                if (owner == null) continue;
                List<ChunkPos> chunks = c.getClaimedChunks();
                if (chunks != null) for (ChunkPos cp : chunks) {
                    // Each claimed chunk is mapped to the owner. A later claim that covers the
                    // same chunk replaces the earlier owner.
                    if (cp != null) out.put(((long) cp.f_45578_ << 32) | (cp.f_45579_ & 0xFFFFFFFFL), owner);
                }
                // also include the center chunk
                ChunkPos center = c.getCenter();
                // The centre chunk is written after the claimed chunks, so it maps to this claim
                // even when it is not in the chunk list.
                if (center != null) out.put(((long) center.f_45578_ << 32) | (center.f_45579_ & 0xFFFFFFFFL), owner);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * Generates the player-visible claim name for a village faction: its special name, or else its generated
     * name. The founder id is never included.
     */
    public static String claimNameFor(VillageFaction faction) {
        // A null faction gives the fixed name "Village". Otherwise the special name, if set, is
        // returned as it is.
        if (faction == null) return "Village";
        String base = faction.specialName != null
                ? faction.specialName
                : com.example.villagerecruits.faction.VillageFactionManager.generatedNameFor(faction.id);
        return base;
    }

    /**
     * Renames the faction's village claims to {@link #claimNameFor} and pushes each change to the claim manager.
     */
    public static void renameClaims(ServerLevel level, VillageFaction faction) {
        // Computes the name once. A claim is renamed only if it is owned by faction.id, its centre
        // tests as a village and its name differs. Only those claims are pushed to the manager,
        // and m_77762_ runs once at the end if any changed.
        if (level == null || faction == null) return;
        String name = claimNameFor(faction);
        net.minecraft.server.level.ServerLevel overworld = getOverworld(level);
        RecruitsClaimSaveData data = getClaimData(level);
        boolean changed = false;
        for (RecruitsClaim c : data.getAllClaims()) {
            if (!faction.id.equals(c.getOwnerFactionStringID())) continue;
            // The village test is run with the overworld level, so the cache entries it fills are
            // computed against that level.
            if (!claimCenterIsVillage(overworld, c)) continue;
            if (name.equals(c.getName())) continue;
            c.setName(name);
            com.talhanation.recruits.ClaimEvents.recruitsClaimManager.addOrUpdateClaim(overworld, c);
            changed = true;
        }
        if (changed) data.m_77762_();
    }

    /** True for claims created by the addon (fake owner). */
    public static boolean isAddonCreatedClaim(RecruitsClaim claim) {
        // Claims built by createVillageClaimAt and ensureVillageClaim carry FAKE_OWNER as the
        // player UUID, and this test reads exactly that.
        return claim != null && claim.getPlayerInfo() != null
                && VillageFactionManager.FAKE_OWNER.equals(claim.getPlayerInfo().getUUID());
    }

    /**
     * Repairs only the legacy generated name form ("Village village_...") whose suffix is a valid founder id;
     * every other name is left untouched.
     */
    public static void repairLegacyFounderNames(ServerLevel level) {
        // Worked case: "Village village_abc" gives the founder id "village_abc". The name is
        // replaced only if centerFromId accepts that id. After any change the save data gets
        // m_77762_ and all claims are broadcast once, with no addOrUpdateClaim for each claim.
        if (level == null) return;
        RecruitsClaimSaveData data = getClaimData(level);
        boolean changed = false;
        for (RecruitsClaim claim : data.getAllClaims()) {
            String old = claim.getName();
            if (old == null || !old.startsWith("Village village_")) continue;
            String founderId = old.substring("Village ".length());
            if (VillageFactionManager.centerFromId(founderId) == null) continue;
            claim.setName(VillageFactionManager.generatedNameFor(founderId));
            changed = true;
        }
        if (changed) {
            data.m_77762_();
            com.talhanation.recruits.ClaimEvents.recruitsClaimManager.broadcastClaimsToAll(getOverworld(level));
        }
    }

    /**
     * Returns the resolved centre of the first claim, in list order, owned by factionId whose
     * centre tests as a village. factionId must be non-null, because equals is called on it.
     */
    public static BlockPos getCenterFromClaim(ServerLevel level, String factionId) {
        RecruitsClaimSaveData data = getClaimData(level);
        for (RecruitsClaim c : data.getAllClaims()) {
            if (factionId.equals(c.getOwnerFactionStringID()) && claimCenterIsVillage(level, c)) {
                return resolvedVillageCenter(level, c);
            }
        }
        return null;
    }

    /**
     * Counts any claim of the faction, with no village test. ensureVillageClaim relies on this to
     * stop a faction getting a second claim.
     */
    public static boolean hasClaim(ServerLevel level, String factionId) {
        if (factionId == null) return false;
        RecruitsClaimSaveData data = getClaimData(level);
        for (RecruitsClaim c : data.getAllClaims()) {
            if (factionId.equals(c.getOwnerFactionStringID())) return true;
        }
        return false;
    }

    /**
     * Reads only the live claim manager and never the save data. It returns null when m_7232_
     * fails for the chunk of pos.
     */
    public static String getFactionIdAt(ServerLevel level, BlockPos pos) {
        if (pos == null) return null;
        ChunkPos posChunk = new ChunkPos(pos);
        // Usa il claim manager in memoria, solo su chunk caricati.
        if (!level.m_7232_(posChunk.f_45578_, posChunk.f_45579_)) return null;
        if (com.talhanation.recruits.ClaimEvents.recruitsClaimManager != null) {
            RecruitsClaim liveClaim = com.talhanation.recruits.ClaimEvents.recruitsClaimManager.getClaim(posChunk);
            if (liveClaim != null)
                return liveClaim.getOwnerFactionStringID();
        }

        // Fallback when pos's chunk has no live claim: it finds the nearest Recruits block with
        // limit 36, checks m_7232_ again for that block's chunk, and returns the owner of that
        // chunk's claim.
        BlockPos nearest = VillageFactionManager.findNearestRecruitBlock(level, pos, 36);
        if (nearest == null) return null;

        ChunkPos blockChunk = new ChunkPos(nearest);
        if (!level.m_7232_(blockChunk.f_45578_, blockChunk.f_45579_)) return null;
        if (com.talhanation.recruits.ClaimEvents.recruitsClaimManager != null) {
            RecruitsClaim blockClaim = com.talhanation.recruits.ClaimEvents.recruitsClaimManager.getClaim(blockChunk);
            if (blockClaim != null)
                return blockClaim.getOwnerFactionStringID();
        }
        return null;
    }

    /** Chiave del chunk centro del claim che contiene pos, o null. */
    public static Long getClaimCenterKeyAt(ServerLevel level, BlockPos pos) {
        // Uses the same key format as claimedChunkOwners. The key belongs to the centre of the
        // claim containing pos, not to pos's own chunk.
        if (pos == null) return null;
        ChunkPos posChunk = new ChunkPos(pos);
        if (!level.m_7232_(posChunk.f_45578_, posChunk.f_45579_)) return null;
        if (com.talhanation.recruits.ClaimEvents.recruitsClaimManager != null) {
            RecruitsClaim claim = com.talhanation.recruits.ClaimEvents.recruitsClaimManager.getClaim(posChunk);
            if (claim != null) {
                ChunkPos c = claim.getCenter();
                if (c != null)
                    return ((long) c.f_45578_ << 32) | (c.f_45579_ & 0xFFFFFFFFL);
            }
        }
        return null;
    }

    // ===================================================================
    // CREAZIONE E MODIFICA CLAIM
    // ===================================================================

    /**
     * Crea un claim RecruitsClaim 7x7 attorno a {@code center} per la fazione {@code faction}.
     * Usato dall'espansione.
     *
     * @param center  centro del nuovo village
     * @return {@code true} se il claim è stato creato;
     *         {@code false} se un chunk dell'area è già rivendicato, c'è un claim di giocatore in conflitto
     *         o la fazione recruits non esiste
     */
    public static boolean createVillageClaimAt(ServerLevel level, VillageFaction faction, BlockPos center) {
        // Order matters: null guard, player-claim conflict, overlap scan, recruits faction lookup,
        // building the claim, then saving and the manager update. Any failed check returns false
        // before anything is written.
        if (faction == null || center == null) return false;
        if (PlayerClaimRules.conflictingPlayerClaim(level, center, PlayerClaimRules.keepOutBlocks()) != null) return false;

        ChunkPos centerChunk = new ChunkPos(center);
        // Claim quadrato 7x7 (centro ±3)
        final int radius = 3;

        // Qualsiasi chunk dell'area già rivendicato → SKIP
        if (com.talhanation.recruits.ClaimEvents.recruitsClaimManager != null) {
            // Radius 3 gives 7x7 = 49 chunks. Worked case: centre chunk (10,-4) covers x 7..13 and
            // z -7..-1. A claim found on any of them cancels creation.
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    ChunkPos checkChunk = new ChunkPos(centerChunk.f_45578_ + dx, centerChunk.f_45579_ + dz);
                    com.talhanation.recruits.world.RecruitsClaim existingClaim =
                            com.talhanation.recruits.ClaimEvents.recruitsClaimManager.getClaim(checkChunk);
                    if (existingClaim != null) {
                        System.out.println("[VR EXP] createVillageClaimAt: chunk " + checkChunk
                                + " già rivendicato da " + existingClaim.getOwnerFactionStringID()
                                + " → SKIP");
                        return false;
                    }
                }
            }
        }

        // The claim must be tied to an existing Recruits faction with the same string id. Without
        // one, nothing is created.
        com.talhanation.recruits.world.RecruitsFaction recruitsFaction =
                com.talhanation.recruits.FactionEvents.recruitsFactionManager.getFactionByStringID(faction.id);
        if (recruitsFaction == null) {
            System.out.println("[VR EXP] createVillageClaimAt: fazione recruits non trovata per " + faction.id);
            return false;
        }

        // 7x7 chunk centrati sul nuovo village
        com.talhanation.recruits.world.RecruitsClaim claim =
                new com.talhanation.recruits.world.RecruitsClaim(
                        claimNameFor(faction), recruitsFaction);
        // The centre chunk is set whether or not it lies inside the world border.
        claim.setCenter(centerChunk);
        // Fake player con il nome del villaggio
        claim.setPlayer(new com.talhanation.recruits.world.RecruitsPlayerInfo(
                com.example.villagerecruits.faction.VillageFactionManager.FAKE_OWNER,
                com.example.villagerecruits.faction.VillageFactionManager.getVillageOwnerName(faction.id),
                recruitsFaction
        ));
        // Chunks outside the world border are left out, so a claim near the border holds fewer
        // than 49 chunks.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                ChunkPos cc = new ChunkPos(centerChunk.f_45578_ + dx, centerChunk.f_45579_ + dz);
                // Nessun chunk fuori dal worldborder
                if (com.example.villagerecruits.util.VRWorldBorder.chunkInside(level,cc)) claim.addChunk(cc);
            }
        }

        // The claim list is copied, extended and set back, so the save data receives a new list
        // rather than the original one changed in place.
        com.talhanation.recruits.world.RecruitsClaimSaveData data = getClaimData(level);
        java.util.List<com.talhanation.recruits.world.RecruitsClaim> all =
                new java.util.ArrayList<>(data.getAllClaims());
        all.add(claim);
        data.setAllClaims(all);
        data.m_77762_();

        ServerLevel overworld = getOverworld(level);
        // The save data is written before the live manager is told, so both hold the new claim
        // when the method returns.
        com.talhanation.recruits.ClaimEvents.recruitsClaimManager.addOrUpdateClaim(overworld, claim);
        System.out.println("[VR EXP] Claim creato per espansione di " + faction.id + " @ " + centerChunk);
        return true;
    }
    /** Crea un claim RecruitsClaim per il villaggio solo se non esiste già e nessun chunk dell'area è già rivendicato */
    public static void ensureVillageClaim(ServerLevel level, VillageFaction faction) {
        // Fills a faction's first claim from faction.center with a 7x7 area. Any player-claim
        // conflict, any claimed chunk in the area or any existing claim of the faction stops it
        // silently, returning nothing.
        if (faction == null || faction.center == null) return;
        if (PlayerClaimRules.conflictingPlayerClaim(level, faction.center, PlayerClaimRules.keepOutBlocks()) != null) return;
        
        ChunkPos centerChunk = new ChunkPos(faction.center);
        
        // Controlla 7x7 chunk attorno al centro (centro ±3)
        final int radius = 3;
        
        // PRIMO: controlla se il CHUNK DEL CENTRO DEL VILLAGGIO è già in qualsiasi claim
        if (com.talhanation.recruits.ClaimEvents.recruitsClaimManager != null) {
            // The centre chunk is tested on its own before the 7x7 scan, which also covers it, so
            // this case logs its own message.
            com.talhanation.recruits.world.RecruitsClaim existingClaim = 
                com.talhanation.recruits.ClaimEvents.recruitsClaimManager.getClaim(centerChunk);
            if (existingClaim != null) {
                String existingFactionID = existingClaim.getOwnerFactionStringID();
                System.out.println("[VR DEBUG] ensureVillageClaim: centro " + faction.center 
                    + " è già nel claim di " + existingFactionID + " → SKIP creazione nuovo claim");
                return;
            }
        }
        
        // All 49 chunks are checked against the live manager. If the manager is null, the scan
        // finds nothing.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                ChunkPos checkChunk = new ChunkPos(centerChunk.f_45578_ + dx, centerChunk.f_45579_ + dz);
                
                // Verifica se un chunk QUALSIASI (non solo il centro) appartiene già a un claim
                if (com.talhanation.recruits.ClaimEvents.recruitsClaimManager != null) {
                    com.talhanation.recruits.world.RecruitsClaim existingClaim = 
                        com.talhanation.recruits.ClaimEvents.recruitsClaimManager.getClaim(checkChunk);
                    if (existingClaim != null) {
                        System.out.println("[VR DEBUG] ensureVillageClaim: chunk " + checkChunk 
                            + " è già nel claim di " + existingClaim.getOwnerFactionStringID() + " → SKIP");
                        return;
                    }
                }
            }
        }
        
        // Evita duplicati se la fazione ha già un claim
        if (hasClaim(level, faction.id)) return;
        
        // Reached only when the faction has no claim at all, so this method never gives a faction
        // a second claim. Further claims come from createVillageClaimAt.
        System.out.println("[VR DEBUG] Creo claim per villaggio " + faction.id);
        
        com.talhanation.recruits.world.RecruitsFaction recruitsFaction = 
            com.talhanation.recruits.FactionEvents.recruitsFactionManager.getFactionByStringID(faction.id);
        if (recruitsFaction == null) {
            System.out.println("[VR DEBUG] ERRORE: fazione recruits non trovata per " + faction.id);
            return;
        }
        
        // 7x7 chunk centrati sul villaggio
        com.talhanation.recruits.world.RecruitsClaim claim = 
            new com.talhanation.recruits.world.RecruitsClaim(claimNameFor(faction), recruitsFaction);
        // Builds the claim with the same name, fake owner and border-filtered 7x7 chunks as
        // createVillageClaimAt.
        claim.setCenter(centerChunk);
        // Fake player con il nome del villaggio
        claim.setPlayer(new com.talhanation.recruits.world.RecruitsPlayerInfo(
            com.example.villagerecruits.faction.VillageFactionManager.FAKE_OWNER,
            com.example.villagerecruits.faction.VillageFactionManager.getVillageOwnerName(faction.id),
            recruitsFaction
        ));
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                ChunkPos cc = new ChunkPos(centerChunk.f_45578_ + dx, centerChunk.f_45579_ + dz);
                if (com.example.villagerecruits.util.VRWorldBorder.chunkInside(level, cc)) claim.addChunk(cc);
            }
        }
        
        // Aggiungi alla lista e salva
        com.talhanation.recruits.world.RecruitsClaimSaveData data = getClaimData(level);
        // The list is copied and set back, then m_77762_ runs before addOrUpdateClaim, as in
        // createVillageClaimAt.
        java.util.List<com.talhanation.recruits.world.RecruitsClaim> all = 
            new java.util.ArrayList<>(data.getAllClaims());
        all.add(claim);
        data.setAllClaims(all);
        data.m_77762_();
        
        // Usa l'overworld per il manager
        ServerLevel overworld = getOverworld(level);
        com.talhanation.recruits.ClaimEvents.recruitsClaimManager.addOrUpdateClaim(overworld, claim);
        
        System.out.println("[VR DEBUG] Claim creato per villaggio " + faction.id);
    }
    
    // ===================================================================
    // CONQUISTA DI UN SINGOLO CENTRO (secondario)
    // ===================================================================

    /**
     * Trasferisce a {@code newOwner} i claim il cui chunk centro è quello di {@code center}
     * e aggiorna la proprietà del centro.
     *
     * @param center    centro del claim da trasferire
     * @param newOwner  ID della fazione proprietaria del nuovo centro
     * @return          {@code true} se il claim esisteva ed è stato trasferito
     */
    public static boolean transferCenterClaimOwner(ServerLevel level, BlockPos center, String newOwner) {
        if (center == null || newOwner == null) return false;
        // From here on level is the overworld, so the ownership data below is written there too.
        level = getOverworld(level);
        com.talhanation.recruits.world.RecruitsFaction newFaction =
                com.talhanation.recruits.FactionEvents.recruitsFactionManager.getFactionByStringID(newOwner);
        if (newFaction == null) return false;
        // Claims are matched only by equality of their centre chunk, and registered anchors are
        // ignored. A claim with a null centre never matches.
        ChunkPos centerChunk = new ChunkPos(center);
        com.talhanation.recruits.world.RecruitsClaimSaveData data = getClaimData(level);
        boolean changed = false;
        // Iterates over a copy and changes the claim objects in place. Every claim with this
        // centre chunk moves to the new owner.
        for (com.talhanation.recruits.world.RecruitsClaim c : new ArrayList<>(data.getAllClaims())) {
            if (centerChunk.equals(c.getCenter())) {
                c.setOwnerFaction(newFaction);
                changed = true;
            }
        }
        // After a transfer it calls m_77762_ on the claim data, sets the centre's owner and
        // broadcasts. It does not reload the manager and does not change faction centre lists.
        if (changed) {
            data.m_77762_();
            com.example.villagerecruits.data.VillageCenterOwnershipData.get(level)
                    .setOwner(center, newOwner);
            com.talhanation.recruits.ClaimEvents.recruitsClaimManager.broadcastClaimsToAll(level);
        }
        return changed;
    }

    // ===================================================================
    // CONQUISTA
    // ===================================================================

    /**
     * Trasferisce TUTTI i claim e i centri dal vecchio proprietario al nuovo proprietario.
     */
    public static void transferAllClaimsOwner(ServerLevel level, String oldOwner, String newOwner) {
        // Returns without a change if either id is null or the new owner has no Recruits faction.
        // The village faction for newOwner is created only after that check passes.
        if (oldOwner == null || newOwner == null) return;
        
        // Trova la nuova RecruitsFaction
        com.talhanation.recruits.world.RecruitsFaction newFaction =
            com.talhanation.recruits.FactionEvents.recruitsFactionManager.getFactionByStringID(newOwner);
        
        if (newFaction == null) {
            System.out.println("[VR DEBUG] ERRORE: nuova fazione recruits non trovata: " + newOwner);
            return;
        }

        // Aggiorna tutti i claim
        com.talhanation.recruits.world.RecruitsClaimSaveData data = getClaimData(level);
        // The copied list holds the same claim objects, which are changed in place and then set
        // back as a whole.
        java.util.List<com.talhanation.recruits.world.RecruitsClaim> all = new java.util.ArrayList<>(data.getAllClaims());
        boolean changed = false;

        // Preparazione per tracciare i centri conquistati
        VillageFaction vf = VillageFactionManager.getOrCreate(newOwner);
        // Known centres of the new owner, so a conquered centre is added to it only once.
        Set<BlockPos> existingCenters = new HashSet<>(vf.additionalCenters);
        if (vf.center != null) existingCenters.add(vf.center);

        // Il vecchio proprietario, se esiste ancora.
        VillageFaction oldFaction = VillageFactionManager.getFaction(oldOwner);
        // Resolved centres of every transferred claim. They decide which centres the old faction
        // loses.
        List<BlockPos> conqueredCenters = new ArrayList<>();

        for (com.talhanation.recruits.world.RecruitsClaim c : all) {
            if (oldOwner.equals(c.getOwnerFactionStringID())) {
                c.setOwnerFaction(newFaction);
                changed = true;
                
                ChunkPos centerChunk = c.getCenter();
                if (centerChunk != null) {
                    // Resolving against the old faction moves its in-chunk centres to exact before
                    // they are compared. When oldFaction is null, only the city plan can change.
                    BlockPos conqueredCenter = resolveRecordedVillageCenter(level, centerChunk, oldFaction);
                    conqueredCenters.add(conqueredCenter);
                    
                    // AGGIUNGI il centro conquistato al nuovo owner
                    if (!existingCenters.contains(conqueredCenter)) {
                        // The new owner gets the conquered centre as an additional centre and its
                        // save data is marked with m_77762_. The main centre is never set here.
                        vf.additionalCenters.add(conqueredCenter);
                        existingCenters.add(conqueredCenter);
                        com.example.villagerecruits.data.VillageFactionSaveData.get(level).m_77762_();
                        System.out.println("[VR DEBUG] Centro conquistato aggiunto a " + newOwner + ": " + conqueredCenter);
                    }
                }
            }
        }

        // Rimuovi dal vecchio owner SOLO i centri che sono stati conquistati
        if (oldFaction != null) {
            // Only centres equal to a conquered one are removed. The old faction's main centre can
            // become null while its other centres stay.
            boolean removed = false;
            for (BlockPos conqueredCenter : conqueredCenters) {
                if (oldFaction.center != null && oldFaction.center.equals(conqueredCenter)) {
                    oldFaction.center = null;
                    removed = true;
                }
                if (oldFaction.additionalCenters.remove(conqueredCenter)) {
                    removed = true;
                }
            }
            
            if (removed) {
                com.example.villagerecruits.data.VillageFactionSaveData.get(level).m_77762_();
                System.out.println("[VR DEBUG] Rimossi SOLO i centri conquistati da " + oldOwner);
            }
        }

        // The claim list, manager reload, broadcast and empty-faction cleanup all run only when at
        // least one claim changed owner.
        if (changed) {
            data.setAllClaims(all);
            data.m_77762_();
            
            // Ricarica i claim nel manager; il registro claim è dell'overworld
            ServerLevel overworld = getOverworld(level);
            // The manager is reloaded from the saved list so it sees the new owners, then all
            // claims are broadcast.
            com.talhanation.recruits.ClaimEvents.recruitsClaimManager.load(overworld);
            
            // Forza il broadcast ai client
            com.talhanation.recruits.ClaimEvents.recruitsClaimManager.broadcastClaimsToAll(overworld);
            
            System.out.println("[VR DEBUG] Trasferiti claim da " + oldOwner + " a " + newOwner);
            
            // PULIZIA: Rimuovi fazioni vuote
            VillageFactionManager.cleanupEmptyFactions(level);
        }
    }

    /**
     * Rimuove un claim dal sistema.
     */
    public static void removeClaim(ServerLevel level, com.talhanation.recruits.world.RecruitsClaim claim) {
        // Logs, then removes the claim from a copied list by equals and saves. If the claim is not
        // in the list, the list is saved unchanged, and the manager is still reloaded and
        // broadcast.
        if (claim == null) return;
        
        System.out.println("[VR DEBUG] Rimozione claim di " + claim.getOwnerFactionStringID());
        
        com.talhanation.recruits.world.RecruitsClaimSaveData data = getClaimData(level);
        java.util.List<com.talhanation.recruits.world.RecruitsClaim> all = new java.util.ArrayList<>(data.getAllClaims());
        all.remove(claim);
        data.setAllClaims(all);
        data.m_77762_();
        
        // Ricarica i claim nel manager; il registro claim è dell'overworld
        final ServerLevel overworldClaim = getOverworld(level);
        // The manager is reloaded from the saved list, all claims are broadcast, and factions left
        // empty are then cleaned up.
        com.talhanation.recruits.ClaimEvents.recruitsClaimManager.load(overworldClaim);

        // Forza il broadcast ai client
        com.talhanation.recruits.ClaimEvents.recruitsClaimManager.broadcastClaimsToAll(overworldClaim);
        
        // PULIZIA: Rimuovi fazioni vuote
        VillageFactionManager.cleanupEmptyFactions(level);
    }
}
