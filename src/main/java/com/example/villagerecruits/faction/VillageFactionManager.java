/*
 * Keeps one process-wide registry of AI village factions, guarded by FACTION_LOCK and keyed by the
 * same id string used for the scoreboard team and the recruits-mod faction. ensureFactionExists is
 * the main entry point. It turns a trigger position into a center through the recruit-block scans
 * and uses claims to decide which faction owns that spot. It then founds or extends that faction,
 * mints its recruits faction, team, colors and banner through mintAiFaction, and lays roads and a
 * city plan. addRecruit and ensureEnrolled attach recruits to those records, while the heal, sync
 * and cleanup methods repair centers and drop empty factions. Per-id cooldown maps throttle the
 * two entry points once a faction is fully set up, and changes mark the faction save data dirty.
 */
package com.example.villagerecruits.faction;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.data.VillageFoundingData;
import com.example.villagerecruits.diplomacy.PlayerClaimWarManager;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.expansion.VillageSiteSpacing;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.special.SpecialFactionType;
import com.example.villagerecruits.structures.RoadTaskAsync;
import com.example.villagerecruits.structures.TowerFootprint;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.init.ModBlocks;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.scores.PlayerTeam;

/**
 * All state is static, so one registry serves every level passed to these methods; clearAll is the
 * only full reset.
 */
public class VillageFactionManager {

    /**
     * When true, computeVillageCenter and addRecruit print trace lines to standard output.
     */
    public static boolean DEBUG = false;

    /**
     * Held by the methods that read or write the faction map and the id sets. Java monitors are
     * reentrant, so helpers such as getOrCreate and getFaction can be called while it is already
     * held.
     */
    public static final Object FACTION_LOCK = new Object();

    /**
     * Faction records by id; code that reaches this map through getFactions must hold FACTION_LOCK
     * itself.
     */
    private static final Map<String, VillageFaction> factions = new HashMap<>();
    /**
     * Leader UUID given to every faction minted here; isAiVillageFaction treats a recruits faction
     * led by it as AI-run.
     */
    public static final UUID FAKE_OWNER = UUID.fromString("00000000-0000-0000-0000-000000000001");
    /**
     * Unit colors already handed out by generateUniqueUnitColor, values 0 to 15; emptied only by
     * clearAll.
     */
    private static final Set<Byte> USED_UNIT_COLORS = new HashSet<>();
    /**
     * String forms of banner NBT already handed out, so generateUniqueRandomBanner can reject
     * repeats.
     */
    private static final Set<String> USED_BANNER_HASHES = new HashSet<>();
    /**
     * Ids minted since the last clearAll. Together with the recruits-mod lookup in
     * isBrandNewFaction, this set keeps mintAiFaction from registering an id twice.
     */
    private static final Set<String> CREATED_FACTIONS = new HashSet<>();
    /**
     * Ids whose team and recruits faction are still being set up inside mintAiFaction; read
     * through isInCreation.
     */
    private static final Set<String> FACTIONS_IN_CREATION = new HashSet<>();
    /**
     * Game time before which ensureFactionExists does only light work for an id; an entry is
     * written only once the faction passes the full initialization check.
     */
    private static final Map<String, Long> FACTION_COOLDOWN = new HashMap<>();
    private static final long COOLDOWN_TICKS = 256;
    /**
     * Same idea for addRecruit, with a shorter 128-tick window.
     */
    private static final Map<String, Long> ADD_RECRUIT_COOLDOWN = new HashMap<>();
    private static final long ADD_RECRUIT_COOLDOWN_TICKS = 128;

    /**
     * Leader name passed to mintAiFaction by ensureFactionExists; for example, id
     * village_10_64_-20 gives Village_village_10_64_-20.
     */
    public static String getVillageOwnerName(String factionID) {
        return "Village_" + factionID;
    }

    /** True when {@code level} is neither the Nether nor the End. */
    public static boolean isVillageDimensionAllowed(net.minecraft.world.level.Level level) {
        if (level == null) return false;
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim = level.m_46472_();
        return dim != net.minecraft.world.level.Level.f_46429_
                && dim != net.minecraft.world.level.Level.f_46430_;
    }

    /**
     * True when the recruit is owned, has an owner UUID, belongs to a group or has a live owner.
     * Any failing check counts as "not owned".
     */
    private static boolean isRecruitPlayerOwned(AbstractRecruitEntity recruit) {
        // Each probe is wrapped on its own, so an accessor that throws only skips that check and
        // the later ones still run; the first true answer wins.
        try { if (recruit.getIsOwned()) return true; } catch (Throwable ignored) {}
        try { if (recruit.getOwnerUUID() != null) return true; } catch (Throwable ignored) {}
        try { if (recruit.getGroupUUID().isPresent()) return true; } catch (Throwable ignored) {}
        try { return recruit.getOwner() != null; } catch (Throwable ignored) {}
        return false;
    }

/**
 * New records come from the VillageFaction(String) constructor with no center yet; callers such as
 * ensureFactionExists fill in the center afterwards.
 */
public static VillageFaction getOrCreate(String id) {
    synchronized (FACTION_LOCK) {
        return factions.computeIfAbsent(id, VillageFaction::new);
    }
}
/**
 * Whether {@code faction} builds a city automatically at its center. Rebel factions do not.
 */
public static boolean autoBuildsCity(VillageFaction faction) {
    if (faction == null || faction.id == null) return false;
    // The same prefix also keeps rebel factions out of the starter materials in mintAiFaction.
    if (faction.id.startsWith("village_rebel_")) return false;
    return true;
}

/**
 * True while {@code center} is either unclaimed or claimed by this faction; false once any other
 * faction holds the claim there.
 */
public static boolean stillOwnsCenter(ServerLevel level, VillageFaction faction, BlockPos center) {
    if (faction == null || faction.id == null || center == null) return false;
    String owner = VillageClaimIntegration.getFactionIdAt(level, center);
    // A null owner means the spot is unclaimed, which still counts as owned here.
    return owner == null || owner.equals(faction.id);
}

/**
 * Drops any center of {@code faction} that sits on another tracked village faction's claim. If the
 * primary center is dropped, the first additional center (or null) becomes the new primary.
 * Saves and returns true if anything changed.
 */
public static boolean healForeignCenters(ServerLevel level, VillageFaction faction) {
    if (faction == null || !VRConfig.COMMON.HEAL_FOREIGN_CENTERS.get()) return false;
    boolean changed = false;
    synchronized (FACTION_LOCK) {
        if (faction.additionalCenters != null) {
            // Additional centers are filtered first, so any center promoted below has already
            // passed the foreign check.
            changed = faction.additionalCenters.removeIf(c -> isForeignCenter(level, faction, c));
        }
        // Example: primary A is foreign and additionalCenters is [B, C]; B becomes the primary and
        // [C] remains. With no additional centers left, the primary becomes null.
        if (isForeignCenter(level, faction, faction.center)) {
            BlockPos promoted = null;
            if (faction.additionalCenters != null && !faction.additionalCenters.isEmpty())
                promoted = faction.additionalCenters.remove(0);
            faction.center = promoted;
            changed = true;
        }
    }
    // The save is marked after the lock is released.
    if (changed) VillageFactionSaveData.get(level).m_77762_();
    return changed;
}

/**
 * Checks every faction against a single snapshot of the claimed-chunk owners and heals any whose
 * centers sit on another tracked village faction's claim. Returns the number of factions healed.
 */
public static int healForeignCentersFromClaims(ServerLevel level) {
    if (level == null || !VRConfig.COMMON.HEAL_FOREIGN_CENTERS.get()) return 0;
    // One snapshot serves all factions, so each center costs a map lookup instead of a claim
    // query; an empty snapshot means nothing can be foreign.
    Map<Long, String> owners = VillageClaimIntegration.claimedChunkOwners(level);
    if (owners.isEmpty()) return 0;
    int healed = 0;
    synchronized (FACTION_LOCK) {
        for (VillageFaction f : new ArrayList<>(factions.values())) {
            if (f == null || f.id == null) continue;
            boolean changed = false;
            if (f.additionalCenters != null) {
                changed = f.additionalCenters.removeIf(c -> isForeignCenterByClaim(owners, f, c));
            }
            if (isForeignCenterByClaim(owners, f, f.center)) {
                BlockPos promoted = null;
                if (f.additionalCenters != null && !f.additionalCenters.isEmpty())
                    promoted = f.additionalCenters.remove(0);
                f.center = promoted;
                changed = true;
            }
            // Counts factions that changed, not centers removed.
            if (changed) healed++;
        }
    }
    if (healed > 0) VillageFactionSaveData.get(level).m_77762_();
    return healed;
}

/** Claim-map variant of {@link #isForeignCenter} (uses a precomputed owner snapshot). */
private static boolean isForeignCenterByClaim(Map<Long, String> owners, VillageFaction faction, BlockPos center) {
    if (center == null || faction == null) return false;
    // Packs chunk X into the high 32 bits and chunk Z into the low 32 bits. The shift by 4 floors
    // negatives, so center (-1, 64, 33) lands in chunk (-1, 2) with key 0xFFFFFFFF00000002.
    // Lookups only hit when the snapshot's keys use this same layout.
    long key = (((long) (center.m_123341_() >> 4)) << 32) | ((center.m_123343_() >> 4) & 0xFFFFFFFFL);
    String owner = owners.get(key);
    if (owner == null || owner.equals(faction.id)) return false;
    // Reads the map directly because the only caller already holds FACTION_LOCK; a claim by an
    // untracked faction is not foreign.
    return factions.get(owner) != null; // foreign only if it's a villager (tracked) faction
}

/**
 * True when {@code center} sits on another tracked village faction's claim.
 */
private static boolean isForeignCenter(ServerLevel level, VillageFaction faction, BlockPos center) {
    if (center == null) return false;
    // Unlike the snapshot variant, this queries the claim integration once per center, and
    // healForeignCenters does so while holding FACTION_LOCK.
    String owner = VillageClaimIntegration.getFactionIdAt(level, center);
    if (owner == null || owner.equals(faction.id)) return false;
    return getFaction(owner) != null; // only villager (tracked) factions count as disqualifying
}
    /**
     * True for AI-run factions: every {@code village_*} id, and, when
     * {@link VRConfig#ORPHAN_FACTION_ACTS_AS_AI} is on, any recruits faction led by {@link #FAKE_OWNER}.
     */
    public static boolean isAiVillageFaction(String id) {
    if (id == null) return false;
    // The prefix check needs neither the config nor the recruits faction manager, so village ids
    // count as AI even before their recruits faction exists.
    if (id.startsWith("village_")) return true;
    if (!VRConfig.COMMON.ORPHAN_FACTION_ACTS_AS_AI.get()) return false;
        // Without a recruits faction manager no orphan can be identified, so every non-village id
        // counts as player-run.
        if (FactionEvents.recruitsFactionManager == null) return false;
        RecruitsFaction rf = FactionEvents.recruitsFactionManager.getFactionByStringID(id);
        return rf != null && FAKE_OWNER.equals(rf.getTeamLeaderUUID());
    }

    public static VillageFaction mintAiFaction(ServerLevel level, String id, String leaderName) {
        // Defaults: no color to avoid and no special type.
        return mintAiFaction(level, id, leaderName, null, null);
    }

    public static VillageFaction mintAiFaction(ServerLevel level, String id, String leaderName, Integer avoidRgb) {
        return mintAiFaction(level, id, leaderName, avoidRgb, null);
    }

    /** Generated display name for a {@code village_<x>_<y>_<z>} id; the id itself when names are off or no center is encoded. */
    public static String generatedNameFor(String id) {
        if (!VRConfig.COMMON.VILLAGE_NAMES_ENABLED.get()) return id;
        BlockPos c = centerFromId(id);
        return c == null ? id : VillageNameGenerator.nameFor(c);
    }

    /** Recover a {@code village_<x>_<y>_<z>} center from the id; null for non-village factions. */
    public static BlockPos centerFromId(String id) {
        if (id == null || !id.startsWith("village_")) return null;
        // The last three parts are parsed, so prefixed ids still decode. village_rebel_10_64_-20
        // splits into rebel, 10, 64, -20 and yields (10, 64, -20), while village_abc has too few
        // parts and yields null.
        String[] parts = id.substring("village_".length()).split("_");
        if (parts.length < 3) return null;
        try {
            return new BlockPos(Integer.parseInt(parts[parts.length - 3]),
                    Integer.parseInt(parts[parts.length - 2]),
                    Integer.parseInt(parts[parts.length - 1]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Renames village teams whose display name still equals the raw id to their generated name.
     * Only touches factions whose team name still equals the id.
     */
    public static void healMissingNames(ServerLevel level) {
        if (!VRConfig.COMMON.VILLAGE_NAMES_ENABLED.get()) return;
        for (VillageFaction f : getAllFactions()) {
            // Villager factions only - never rename a player faction.
            if (f == null || f.id == null || !f.id.startsWith("village_")) continue;
            PlayerTeam team = level.m_6188_().m_83489_(f.id);
            // Skips factions with no team and teams already renamed, so names set elsewhere
            // survive repeated calls.
            if (team == null || !team.m_83364_().getString().equals(f.id)) continue;
            String name = generatedNameFor(f.id);
            // The generated name equals the id when no center can be decoded, and then nothing is
            // written.
            if (!name.equals(f.id)) team.m_83353_(Component.m_237113_(name));
        }
    }

    /**
     * Stamps {@code factionId} as the body's VillageFactionID and, if the body is on no scoreboard team,
     * adds it to the faction's already-registered team. Returns whether anything was written.
     */
    public static boolean ensureTeamed(ServerLevel level, String factionId, Entity body) {
    if (level == null || body == null || factionId == null || factionId.isEmpty()) return false;
    boolean wrote = false;
    // The tag is written only when it differs, so a repeat call on an already stamped body reports
    // no write for this step.
    if (!factionId.equals(body.getPersistentData().m_128461_("VillageFactionID"))) {
        body.getPersistentData().m_128359_("VillageFactionID", factionId);
        wrote = true;
    }
    try {
        // Only bodies on no team at all are joined, so an entity already on some other team is
        // never moved.
        if (level.m_6188_().m_83500_(body.m_6302_()) == null) {
            PlayerTeam team = level.m_6188_().m_83489_(factionId);
            // The team is not created here; an id with no registered team leaves the body off any
            // team.
            if (team != null) {
                level.m_6188_().m_6546_(body.m_6302_(), team);
                wrote = true;
            }
        }
    } catch (RuntimeException ignored) { /* body stays off team */ }
        return wrote;
    }

    public static boolean isBrandNewFaction(String id) {
    if (id == null) return false;
    // An id the recruits mod already knows, for instance from its own save, is not new even after
    // clearAll has emptied CREATED_FACTIONS.
    boolean recruitsFactionAlreadyExists = FactionEvents.recruitsFactionManager.getFactionByStringID(id) != null;
    return !recruitsFactionAlreadyExists && !CREATED_FACTIONS.contains(id);
}

/**
 * Registers the recruits faction, team, colors and banner only when the id is brand new, then returns
 * the local VillageFaction (created if missing). New plain villages get the starter materials.
 */
public static VillageFaction mintAiFaction(ServerLevel level, String id, String leaderName, Integer avoidRgb, SpecialFactionType special) {
    // Read once before anything is registered, so the registration block and the starter-material
    // block below agree even though the first one adds the id to CREATED_FACTIONS.
    boolean brandNewFaction = isBrandNewFaction(id);

    if (brandNewFaction) {
        CREATED_FACTIONS.add(id);
        // FACTIONS_IN_CREATION covers the window until addTeam and the save finish; isInCreation
        // reports it during that time.
        FACTIONS_IN_CREATION.add(id);
        // Special factions use their assigned name; everything else the generated one.
        String displayName = generatedNameFor(id);
        if (special != null) {
            // The local record is created early so SpecialFactionManager.assign can set its
            // specialName, which becomes the team's display name.
            VillageFaction boss = VillageFactionManager.getOrCreate(id);
            com.example.villagerecruits.special.SpecialFactionManager.assign(level, boss, special);
            displayName = boss.specialName;
        }
        // An existing scoreboard team with this id is reused as is, keeping its current display
        // name and collision settings.
        if (level.m_6188_().m_83489_(id) == null) {
            PlayerTeam team = level.m_6188_().m_83492_(id);
            team.m_83353_(Component.m_237113_(displayName));
            TeamCollisionManager.apply(team);
        }
        // Special types may carry a fixed unit color; otherwise one is drawn from the unused pool.
        byte unitColor = (special != null && special.unitColor() != null)
                ? special.unitColor() : generateUniqueUnitColor(level);
        // Special faction's team color wins; else a color distinct from avoidRgb and existing factions.
        ChatFormatting teamColor = (special != null && special.teamColor() != null)
                ? special.teamColor() : pickDistinctChatColor(level, avoidRgb);
        // Special faction's banner; else a random village banner.
        CompoundTag bannerNbt = (special != null) ? special.banner(level, unitColor) : null;
        // Also covers a special type whose banner method returns null.
        if (bannerNbt == null) bannerNbt = generateUniqueRandomBanner(level, unitColor);
        // Registering FAKE_OWNER as leader is what isAiVillageFaction later checks for ids without
        // the village_ prefix.
        FactionEvents.recruitsFactionManager.addTeam(id, displayName, FAKE_OWNER, leaderName, bannerNbt, unitColor, teamColor);
        FactionEvents.recruitsFactionManager.save(level);
        FACTIONS_IN_CREATION.remove(id);
        // Initial relations are applied only after the id has left FACTIONS_IN_CREATION.
        com.example.villagerecruits.special.FactionRelations.applyInitialRelations(level, id);
    }

    // Runs for known ids too, so every call returns a local record even when nothing was minted.
    VillageFaction faction = VillageFactionManager.getOrCreate(id);

    // Starter stock goes only to brand-new, non-rebel village ids whose materials are still empty,
    // so a record that already holds materials is not topped up.
    if (brandNewFaction && id.startsWith("village_")
            && !id.startsWith("village_rebel_")
            && faction.materials.isEmpty()) {
        faction.materials.put(ResourceFamily.WOOD, VRConfig.COMMON.STARTER_WOOD.get());
        faction.materials.put(ResourceFamily.STONE, VRConfig.COMMON.STARTER_STONE.get());
        faction.materials.put(ResourceFamily.SAND, VRConfig.COMMON.STARTER_SAND.get());
        faction.materials.put(ResourceFamily.WOOL, VRConfig.COMMON.STARTER_WOOL.get());
        // pendingMaterials receives the same four amounts.
        faction.pendingMaterials.putAll(faction.materials);
        com.example.villagerecruits.food.VillageFoodEconomy.grantStartingStock(level, faction);
        VillageFactionSaveData.get(level).m_77762_();
    }

    return faction;
}

/**
 * Rolls the village's autoFixOffset (0-599 ticks) once; an already set offset is never changed.
 */
public static void ensureAutoFixOffset(VillageFaction faction, ServerLevel level) {
    if (faction.autoFixOffset == -1) {
        // The -1 sentinel means not yet rolled; drawing from the level random spreads villages
        // over different offsets.
        faction.autoFixOffset = level.f_46441_.m_188503_(600);
    }
}




/**
 * Returns the faction ID of a recruit, or null if not assigned.
 */
public static String getFactionOfRecruit(ServerLevel level, AbstractRecruitEntity recruit) {
    if (recruit == null) return null;

    // A recruit on no team has no faction.
    PlayerTeam team = level.m_6188_().m_83500_(recruit.m_6302_());
    if (team == null) return null;

    String factionID = team.m_5758_();
    VillageFaction faction = getFaction(factionID);
    // A team that is not a tracked village faction, such as a player team, also gives null.
    if (faction == null) return null;

    return factionID;
}


    public static Collection<VillageFaction> getAllFactions() {
        // Returns a copy taken under the lock, so callers can iterate without holding
        // FACTION_LOCK.
        synchronized (FACTION_LOCK) {
            return new ArrayList<>(factions.values());
        }
    }

    public static VillageFaction getFaction(String id) {
        synchronized (FACTION_LOCK) {
            return factions.get(id);
        }
    }

    public static Map<String, VillageFaction> getFactions() {
        // Returns the live map, not a copy; any iteration or change through it needs FACTION_LOCK.
        return factions;
    }

    public static void clearAll() {
        synchronized (FACTION_LOCK) {
            // Clears the registry together with every id set and cooldown, so the next calls to
            // ensureFactionExists and addRecruit take their full paths; PlayerClaimWarManager is
            // reset in the same step.
            factions.clear();
            USED_UNIT_COLORS.clear();
            USED_BANNER_HASHES.clear();
            CREATED_FACTIONS.clear();
            FACTIONS_IN_CREATION.clear();
            FACTION_COOLDOWN.clear();
            ADD_RECRUIT_COOLDOWN.clear();
            PlayerClaimWarManager.reset();
        }
    }

    public static boolean isInCreation(String id) {
        synchronized (FACTION_LOCK) {
            return FACTIONS_IN_CREATION.contains(id);
        }
    }

    public static VillageFaction getNearestEnemyFaction(ServerLevel level, String attackerID, BlockPos attackerCenter, RecruitsDiplomacyManager diplo) {
        // Distances are squared. Only AI factions other than the attacker that have a center and
        // that the diplomacy manager reports as ENEMY are compared; on a tie, the first one found
        // wins.
        double bestDist = Double.MAX_VALUE;
        VillageFaction best = null;
        for (VillageFaction vf : factions.values()) {
            if (vf.id.equals(attackerID)) continue;
            // AI village factions only.
            if (!isAiVillageFaction(vf.id)) continue;
            if (vf.center == null) continue;
                RecruitsDiplomacyManager.DiplomacyStatus rel = diplo.getRelation(attackerID, vf.id);
                if (rel == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
                    double dist = attackerCenter.m_123331_(vf.center);
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = vf;
                    }
                }
            }
        return best;
    }

    public static VillageFaction getNearestFaction(ServerLevel level, BlockPos pos) {
        // Squared distance to primary centers only; factions without a center are skipped, and
        // null comes back when none has one.
        synchronized (FACTION_LOCK) {
            VillageFaction nearest = null;
            double bestDist = Double.MAX_VALUE;
            for (VillageFaction faction : factions.values()) {
                if (faction.center == null) continue;
                double d = faction.center.m_123331_(pos);
                if (d < bestDist) {
                    bestDist = d;
                    nearest = faction;
                }
            }
            return nearest;
        }
    }

    /**
     * The village whose ANY recorded center is nearest to pos. Unlike {@link #getNearestFaction}
     * (primary center only), this considers every center a village has, primary AND additionalCenters.
     */
    public static VillageFaction getFactionOwningNearestCenter(ServerLevel level, BlockPos pos) {
        synchronized (FACTION_LOCK) {
            VillageFaction nearest = null;
            double bestDist = Double.MAX_VALUE;
            for (VillageFaction faction : factions.values()) {
                // Checks every center of every faction; null entries are skipped, and the faction
                // owning the closest center wins.
                for (BlockPos c : getAllCentersOfFaction(faction)) {
                    if (c == null) continue;
                    double d = c.m_123331_(pos);
                    if (d < bestDist) {
                        bestDist = d;
                        nearest = faction;
                    }
                }
            }
            return nearest;
        }
    }

    public static VillageFaction getFactionForPlayer(Player player) {
        synchronized (FACTION_LOCK) {
            // A player on no team gets null, as does one whose team is not a tracked faction.
            if (player.m_5647_() == null) return null;
            return factions.get(player.m_5647_().m_5758_());
        }
    }

    public static BlockPos findNearestRecruitBlock(ServerLevel level, BlockPos start, int radius) {
        // XZ radius capped at 24; Y limited to a small band around start.
        int rXZ = Math.min(radius, 24);
        int rY  = 6; 

        int minX = start.m_123341_() - rXZ;
        int maxX = start.m_123341_() + rXZ;
        int minZ = start.m_123343_() - rXZ;
        int maxZ = start.m_123343_() + rXZ;

        // The Y band is clipped to the level's build range.
        int minY = Math.max(level.m_141937_(), start.m_123342_() - rY);
        int maxY = Math.min(level.m_151558_() - 1, start.m_123342_() + rY);

        BlockPos nearest = null;
        double bestDist = Double.MAX_VALUE;

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        // Chunk bounds use an arithmetic shift, which floors negative coordinates: -9 >> 4 is -1.
        int minChunkX = minX >> 4;
        int maxChunkX = maxX >> 4;
        int minChunkZ = minZ >> 4;
        int maxChunkZ = maxZ >> 4;

        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                // A chunk the lookup returns as null is skipped rather than loaded.
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                if (chunk == null) continue;

                // Clips the search box to this chunk's 16 by 16 columns.
                int chunkMinX = Math.max(minX, cx << 4);
                int chunkMaxX = Math.min(maxX, (cx << 4) + 15);
                int chunkMinZ = Math.max(minZ, cz << 4);
                int chunkMaxZ = Math.min(maxZ, (cz << 4) + 15);

            // Y advances a whole section at a time at the bottom of this loop, or by one block
            // when the section index is out of range.
            for (int y = minY; y <= maxY; ) {
                int secIdx = chunk.m_151564_(y);
                if (secIdx < 0 || secIdx >= chunk.m_151559_()) {
                    y++;
                    continue;
                }

                // Example: at y 64 the section starts at 64, so with maxY 76 the slice scanned is
                // 64 to 76.
                int secBottom = chunk.m_151568_(secIdx) << 4;
                int yEnd = Math.min(maxY, secBottom + 15);
                LevelChunkSection section = chunk.m_183278_(secIdx);
                // Sparse-section skip: if no recruit block is present anywhere in this 16-block-tall
                // section, jump the entire 16 levels
                if (section == null || section.m_188008_() || !section.m_63002_(s -> s.m_60734_() == RECRUIT_BLOCK)) {
                    y = yEnd + 1;
                    continue;
                }

                for (int yy = y; yy <= yEnd; yy++) {
                    for (int bx = chunkMinX; bx <= chunkMaxX; bx++) {
                        for (int bz = chunkMinZ; bz <= chunkMaxZ; bz++) {
                            cursor.m_122178_(bx, yy, bz);
                            BlockState st = chunk.m_8055_(cursor);
                            // A block must both be a recruit block and pass
                            // VillageFoundingData.isEligible.
                            if (st.m_60734_() == RECRUIT_BLOCK && VillageFoundingData.isEligible(level, cursor)) {
                                double d = cursor.m_123331_(start);
                                // Strict less-than keeps the first hit on a tie, which is the
                                // lowest Y, then X, then Z.
                                if (d < bestDist) {
                                    bestDist = d;
                                    // Copied because the mutable cursor is overwritten on the next
                                    // step.
                                    nearest = cursor.m_7949_();
                                }
                            }
                        }
                    }
                }
                y = yEnd + 1; // jump to the first Y of the next section
            }
        }
        }

        return nearest;
    }

    public static BlockPos findRecruitBlockInLoadedChunk(ServerLevel level, net.minecraft.world.level.ChunkPos chunkPos, BlockPos preferred) {
        if (level == null || chunkPos == null) return null;

        LevelChunk chunk = level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);
        if (chunk == null) return null;

        // The cache is keyed by the chunk's packed position.
        long key = chunkPos.m_45588_();
        BlockPos cached = RECRUIT_BLOCK_CACHE.get(key);

        // A cached block is reused only while it is still a recruit block and still eligible;
        // otherwise the entry is dropped and the whole chunk is scanned again.
        if (cached != null) {
            BlockState cachedState = chunk.m_8055_(cached);
            if (cachedState.m_60734_() == RECRUIT_BLOCK &&
                VillageFoundingData.isEligible(level, cached)) {
                return cached;
            }
            // Cached position is stale; drop it and rescan
            RECRUIT_BLOCK_CACHE.remove(key);
        }
        BlockPos nearest = null;
        double bestDist = Double.MAX_VALUE;
        int found = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        // Every section of the chunk is scanned, not just a Y band as in findNearestRecruitBlock.
        for (int secIdx = 0; secIdx < chunk.m_151559_(); secIdx++) {
            LevelChunkSection section = chunk.m_183278_(secIdx);
            if (section == null || section.m_188008_() ||
                !section.m_63002_(s -> s.m_60734_() == RECRUIT_BLOCK)) {
                continue;
            }
                int y0 = chunk.m_151568_(secIdx) << 4;
                for (int y = y0; y < y0 + 16; y++) {
                    for (int lx = 0; lx < 16; lx++) {
                        for (int lz = 0; lz < 16; lz++) {
                            BlockState st = section.m_62982_(lx, y - y0, lz);
                            if (st.m_60734_() == RECRUIT_BLOCK) {
                                    // Local section coordinates become world coordinates here.
                                    cursor.m_122178_((chunkPos.f_45578_ << 4) + lx, y, (chunkPos.f_45579_ << 4) + lz);
                                    if (VillageFoundingData.isEligible(level, cursor)) {
                                found++;
                                // With no preferred position every distance is 0, so the first
                                // eligible block in scan order is kept.
                                double dist = (preferred == null) ? 0.0 : cursor.m_123331_(preferred);
                                if (nearest == null || dist < bestDist) {
                                    nearest = cursor.m_7949_();
                                    bestDist = dist;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only a chunk with exactly one eligible block is cached, since with several the answer
        // depends on preferred.
        if (found == 1) {
            RECRUIT_BLOCK_CACHE.put(key, nearest);
        }

        return nearest;
    }

    /**
     * Resolved once when the class is initialised, and compared by identity in both scans.
     */
    private static final Block RECRUIT_BLOCK = ModBlocks.RECRUIT_BLOCK.get();
    /**
     * A concurrent map, so the scans and clearRecruitBlockCache need no lock.
     */
    private static final Map<Long, BlockPos> RECRUIT_BLOCK_CACHE = new ConcurrentHashMap<>();
    // Stale cached positions are only dropped when reused; this purges the whole cache.
    public static void clearRecruitBlockCache() { RECRUIT_BLOCK_CACHE.clear(); }

    public static String getFactionIdForRecruitBlock(ServerLevel level, BlockPos pos) {
        synchronized (FACTION_LOCK) {
            for (VillageFaction faction : factions.values()) {
                // Matches exact positions, primary first, then additional centers; the first
                // faction in map order that matches wins.
                if (faction.center != null && faction.center.equals(pos)) {
                    return faction.id;
                }
                if (faction.additionalCenters.contains(pos)) {
                    return faction.id;
                }
            }
            return null;
        }
    }

    /**
     * Whether {@code pos} is one of the faction's known centers (primary {@code center} or a registered
     * {@code additionalCenters} entry), compared by {@link VillageFaction#centerKey} rather than exact position.
     */
    public static boolean isKnownCenterOfFaction(VillageFaction faction, BlockPos pos) {
    if (faction == null || pos == null) return false;
    long key = VillageFaction.centerKey(pos);
    // Positions sharing a center key count as the same center even when they are not equal.
    if (faction.center != null && VillageFaction.centerKey(faction.center) == key) return true;
        for (BlockPos c : faction.additionalCenters) {
            if (c != null && VillageFaction.centerKey(c) == key) return true;
        }
        return false;
    }

    /**
     * Lays the starting road cross at a new village center, after trying to raise a watch tower there.
     * Skipped when building isn't allowed there or a city plan already exists for the center.
     */
    public static void layStartingRoadsIfNewVillage(ServerLevel level, VillageFaction faction, BlockPos center) {
    if (faction == null || center == null) return;

    // Nothing is built where PlayerBuildConsent refuses.
    if (!com.example.villagerecruits.structures.workers.PlayerBuildConsent.allowsBuilding(level, faction, center)) return;

    // City plans are loaded before the lookup, so an existing plan for this center is seen.
    CityPlanManager.ensureLoaded(level);
    if (CityPlanManager.getByCenter(center) != null) return;

    // Raise the tower before the road is laid.
    maybeRaiseTower(level, center);

    com.example.villagerecruits.structures.cityplan.CityRoadPlanner.layStandaloneCross(level, center, faction.id);
}

    /**
     * Raise a watch tower at a freshly placed village centre by placing a tower-spawner block and
     * activating it. Skips when the toggle is off, the footprint is already taken, or the chunk isn't
     * loaded. If nothing was raised and the spawner block is gone, the previous block is restored.
     * Never throws.
     */
    private static void maybeRaiseTower(ServerLevel level, BlockPos center) {
    try {
            if (!VRConfig.COMMON.RECRUIT_BLOCK_SPAWNS_TOWER.get()) return;
            if (TowerFootprint.of(center) != null) return; // footprint already taken
            if (!level.m_46749_(center)) return;
            // The previous block is remembered so it can be put back if no tower comes of this.
            BlockState was = level.m_8055_(center);
            level.m_7731_(center, com.example.villagerecruits.ModBlocks.TOWER_SPAWNER.get().m_49966_(), 3);
            com.example.villagerecruits.blocks.TowerSpawnerBlockEntity.markManualPlacement(level, center);
            BlockPos raised = null;
                // Activation happens only when a tower-spawner block entity is found at the
                // center.
                if (level.m_7702_(center) instanceof com.example.villagerecruits.blocks.TowerSpawnerBlockEntity be) {
                    raised = com.example.villagerecruits.blocks.TowerSpawnerBlockEntity.activate(level, center, be);
                }
            // When no tower was raised, the previous block is restored only if the spawner block
            // is no longer there; a spawner still standing is left in place.
            if (raised == null
                        && level.m_8055_(center).m_60734_() != com.example.villagerecruits.ModBlocks.TOWER_SPAWNER.get()) {
                    level.m_7731_(center, was, 3);
                }
        } catch (Throwable ignored) {
            // Never let tower-raising break a village spawn.
        }
    }

    /**
     * Returns the nearest eligible recruit block around {@code start}, or {@code start} itself if none is found.
     */
    public static BlockPos computeVillageCenter(ServerLevel level, BlockPos start) {
        // A fixed radius of 4 searches x and z within plus or minus 4 and y within plus or minus
        // 6.
        BlockPos recruitBlock = findNearestRecruitBlock(level, start, 4);
        if (recruitBlock != null) {
            if (DEBUG) System.out.println("[VR DEBUG] computeVillageCenter: recruit_block found at " + recruitBlock);
            return recruitBlock;
        }

        if (DEBUG) System.out.println("[VR DEBUG] computeVillageCenter: no recruit_block found, using start " + start);

        // start is returned even when it is not a recruit block; ensureFactionExists re-resolves
        // such centers later.
        return start;
    }

    public static void ensureFactionExists(ServerLevel level, String id, BlockPos triggerPos) {
        if (!isVillageDimensionAllowed(level)) return;
        // Everything below, including mintAiFaction, road laying and city planning, runs while
        // FACTION_LOCK is held.
        synchronized (FACTION_LOCK) {
            long now = level.m_46467_();
            // An id without an entry has a deadline of 0 and is never throttled.
            long nextAllowed = FACTION_COOLDOWN.getOrDefault(id, 0L);
            VillageFaction existing = factions.get(id);
            // Fully initialized means a locked center, roads generated, a claim at the center and
            // a registered recruits faction.
            boolean fullyInitializedExisting = existing != null
                    && existing.center != null
                    && existing.centerLocked
                    && existing.roadsGenerated
                    && VillageClaimIntegration.getFactionIdAt(level, existing.center) != null
                    && FactionEvents.recruitsFactionManager.getFactionByStringID(id) != null;

            // The first time a fully set-up faction is seen, it gets a short first deadline
            // instead of the full 256 ticks.
            if (fullyInitializedExisting && FACTION_COOLDOWN.containsKey(id) == false) {
                // Random 0-99 tick first deadline so factions don't all check at once
                long offset = level.f_46441_.m_188503_(100);
                FACTION_COOLDOWN.put(id, now + offset);
                nextAllowed = now + offset;
            }

            // Factions still being set up are never throttled, so each call can continue their
            // setup.
            boolean onCooldown = fullyInitializedExisting && now < nextAllowed;

            BlockPos villageCenterPos = null;
            // computeVillageCenter never returns null for a non-null trigger, so the fallback
            // below only catches a null trigger, which ends the call.
            if (triggerPos != null) {
                villageCenterPos = computeVillageCenter(level, triggerPos);
            }

            if (villageCenterPos == null) {
                villageCenterPos = triggerPos;
                if (villageCenterPos == null) return;
            }

            // Ineligible spots change nothing, even during cooldown.
            if (!VillageFoundingData.isEligible(level, villageCenterPos)) return;

            // On the cooldown path the method only records the spot as an extra center of the
            // claiming faction and refreshes the deadline; nothing is founded or built.
            if (onCooldown) {
                String claimFaction = VillageClaimIntegration.getFactionIdAt(level, villageCenterPos);
                if (claimFaction != null && !claimFaction.equals(id)) {
                    // The claim owner replaces the id even when it is not a tracked faction, in
                    // which case the lookup below gives null.
                    id = claimFaction;
                }

                VillageFaction factionAfterClaim = factions.get(id);

                if (factionAfterClaim != null && factionAfterClaim.centerLocked && factionAfterClaim.center != null) {
                    if (!villageCenterPos.equals(factionAfterClaim.center) &&
                            !factionAfterClaim.additionalCenters.contains(villageCenterPos)) {
                        factionAfterClaim.additionalCenters.add(villageCenterPos);
                        VillageFactionSaveData.get(level).m_77762_();
                    }
                }

                boolean fullyInitializedCooldown = factionAfterClaim != null
                        && factionAfterClaim.center != null
                        && factionAfterClaim.centerLocked
                        && factionAfterClaim.roadsGenerated
                        && VillageClaimIntegration.getFactionIdAt(level, factionAfterClaim.center) != null
                        && FactionEvents.recruitsFactionManager.getFactionByStringID(id) != null;

                if (fullyInitializedCooldown) {
                    // Refreshing moves the next full pass 256 ticks past now.
                    FACTION_COOLDOWN.put(id, now + COOLDOWN_TICKS);
                }

                return;
            }

            // Off cooldown, a claim at the spot likewise decides which faction is meant.
            String claimFaction = VillageClaimIntegration.getFactionIdAt(level, villageCenterPos);
            if (claimFaction != null && !claimFaction.equals(id)) {
                id = claimFaction;
            }

            VillageFaction factionAfterClaim = factions.get(id);
            // A claiming faction with a locked center elsewhere just gains the spot as an
            // additional center; roads and plans are left alone.
            if (factionAfterClaim != null && factionAfterClaim.centerLocked && factionAfterClaim.center != null
                    && !villageCenterPos.equals(factionAfterClaim.center)) {
                if (!villageCenterPos.equals(factionAfterClaim.center) &&
                        !factionAfterClaim.additionalCenters.contains(villageCenterPos)) {
                    factionAfterClaim.additionalCenters.add(villageCenterPos);
                    VillageFactionSaveData.get(level).m_77762_();
                }

                boolean fullyInitializedAfterClaim = factionAfterClaim.center != null
                        && factionAfterClaim.centerLocked
                        && factionAfterClaim.roadsGenerated
                        && VillageClaimIntegration.getFactionIdAt(level, factionAfterClaim.center) != null
                        && FactionEvents.recruitsFactionManager.getFactionByStringID(id) != null;

                if (fullyInitializedAfterClaim) {
                    FACTION_COOLDOWN.put(id, now + COOLDOWN_TICKS);
                }

                return;
            }

            // Reached when the claim owner has no record, no locked center, or this spot is its
            // primary center; any claim at the spot hands it to that owner, tracked or not.
            String claimFactionAtCenter = VillageClaimIntegration.getFactionIdAt(level, villageCenterPos);
            if (claimFactionAtCenter != null) {
                id = claimFactionAtCenter;
                VillageFaction factionFromClaim = getOrCreate(id);
                // Ids without the village_ prefix are player claims, which get their roads, food
                // stock and city plan here rather than through mintAiFaction.
                boolean playerClaim = !id.startsWith("village_");
                // Vet a new claim-resolved centre against site spacing before committing or adding it.
                boolean newCenterHere = factionFromClaim.center == null
                        || !isKnownCenterOfFaction(factionFromClaim, villageCenterPos);
                // A new center placed in a claimed area stops here when VillageSiteSpacing vetoes
                // it, while an already known center skips the veto.
                if (newCenterHere && VillageSiteSpacing.vetoManualCenter(level, villageCenterPos)) {
                    return;
                }
                if (factionFromClaim.center == null) {
                    factionFromClaim.center = villageCenterPos;
                    factionFromClaim.rootBed = triggerPos;
                    factionFromClaim.centerLocked = true;
                    VillageFactionSaveData.get(level).m_77762_();
                    // Non-village (player) claims get their starting roads and city plan here.
                    if (playerClaim && !factionFromClaim.roadsGenerated) {
                        layStartingRoadsIfNewVillage(level, factionFromClaim, factionFromClaim.center);
                        factionFromClaim.roadsGenerated = true;
                        com.example.villagerecruits.food.VillageFoodEconomy.grantStartingStock(level, factionFromClaim);
                        CityPlanManager.ensurePlan(level, factionFromClaim);
                        VillageFactionSaveData.get(level).m_77762_();
                    }
                } else if (!isKnownCenterOfFaction(factionFromClaim, villageCenterPos)) {
                    factionFromClaim.additionalCenters.add(villageCenterPos);
                    VillageFactionSaveData.get(level).m_77762_();
                    if (playerClaim) {
                        layStartingRoadsIfNewVillage(level, factionFromClaim, villageCenterPos);
                    }
                }
                return;
            }

            // A faction without a recorded center must pass the site-spacing veto before founding here.
            VillageFaction pendingRecord = factions.get(id);
            // For an unclaimed spot, only a faction without a center is checked against site
            // spacing.
            if ((pendingRecord == null || pendingRecord.center == null)
                    && VillageSiteSpacing.vetoManualCenter(level, villageCenterPos)) {
                return;
            }

            VillageFaction faction = getOrCreate(id);

            if (faction.center == null) {
                faction.center = villageCenterPos;
                // The trigger position is kept as rootBed, which may differ from the resolved
                // center.
                faction.rootBed = triggerPos;
                faction.centerLocked = true;
                VillageFactionSaveData.get(level).m_77762_();
            }
                
            // Compared as squared distances: 112 squared is 12544, so another center 100 blocks
            // away (10000) causes a merge, while one 120 blocks away (14400) does not.
            int MIN_DISTANCE_BLOCKS = 112;
            String toRemove = null;

            // A center too close to another faction's center merges its recruits there and is dropped.
            for (VillageFaction other : factions.values()) {
                if (other.id.equals(id)) continue;
                if (other.center == null || faction.center == null) continue;
                double distSqr = other.center.m_123331_(faction.center);
                if (distSqr < MIN_DISTANCE_BLOCKS * MIN_DISTANCE_BLOCKS) {
                    // Recruit ids move to the first close faction found. The loop breaks before
                    // the map is changed, so removing the entry outside the loop does not disturb
                    // iteration.
                    other.recruits.addAll(faction.recruits);
                    toRemove = id;
                    break;
                }
            }
            if (toRemove != null) {
                // Only the local record and the id sets are dropped; mintAiFaction has not run yet
                // on this pass.
                factions.remove(toRemove);
                CREATED_FACTIONS.remove(toRemove);
                FACTIONS_IN_CREATION.remove(toRemove);
                VillageFactionSaveData.get(level).m_77762_();
                
                // After removal this checks the dropped record, so the cooldown is refreshed only
                // when that record had been fully set up.
                boolean fullyInitializedMerged = faction.center != null
                        && faction.centerLocked
                        && faction.roadsGenerated
                        && VillageClaimIntegration.getFactionIdAt(level, faction.center) != null
                        && FactionEvents.recruitsFactionManager.getFactionByStringID(id) != null;
                
                if (fullyInitializedMerged) {
                    FACTION_COOLDOWN.put(id, now + COOLDOWN_TICKS);
                }
                
                return;
            }

            // A brand-new faction may roll a special faction type; isBrandNewFaction is read before
            // mintAiFaction registers the id, so this roll happens once per faction.
            SpecialFactionType special = null;
            if (isBrandNewFaction(id)) {
                special = com.example.villagerecruits.special.SpecialFactionManager.rollType(level);
                // Once a type's names are exhausted, try to have an existing colony adopt the new hub
                // instead of minting a new faction; otherwise fall back to a normal village.
                if (special != null && com.example.villagerecruits.special.SpecialFactionManager.namesExhausted(special)) {
                    VillageFaction host =
                            com.example.villagerecruits.special.SpecialFactionColony.hostFor(special, faction.center);
                    // If the host colony adopts the spot, the fresh record is discarded and
                    // nothing is minted; otherwise special is cleared and a plain village is
                    // minted.
                    if (host != null && com.example.villagerecruits.special.SpecialFactionColony.adopt(level, host, faction.center)) {
                        factions.remove(id); // don't leave an empty fresh faction behind
                        CREATED_FACTIONS.remove(id);
                        FACTIONS_IN_CREATION.remove(id);
                        VillageFactionSaveData.get(level).m_77762_();
                        return;
                    }
                    special = null;
                }
            }

            // mintAiFaction returns this same record, since getOrCreate finds it in the map, so
            // the result is not needed.
            mintAiFaction(level, id, getVillageOwnerName(id), null, special);

            // If the recorded center is not a recruit block, re-resolve it to the nearest one.
            BlockPos center = faction.center;
            // Skipped when the primary is also listed as an additional center.
            if (center != null && !faction.additionalCenters.contains(center)) {
                net.minecraft.world.level.block.state.BlockState state = level.m_8055_(center);
                if (state.m_60734_() != ModBlocks.RECRUIT_BLOCK.get()) {
                    // computeVillageCenter returns its start when no recruit block is near, so
                    // corrected may equal the old center; rootBed is overwritten in both cases.
                    BlockPos corrected = computeVillageCenter(level, center);
                    if (corrected != null) {
                        faction.center = corrected;
                        faction.rootBed = corrected;
                        faction.centerLocked = true;
                        VillageFactionSaveData.get(level).m_77762_();
                    }
                }
            }

            if (faction.center != null && faction.centerLocked) {
                // A trigger that resolved to a different spot only adds that spot as an additional
                // center; roads and the plan belong to the primary.
                if (!villageCenterPos.equals(faction.center)) {
                    if (!faction.additionalCenters.contains(villageCenterPos)) {
                        faction.additionalCenters.add(villageCenterPos);
                        VillageFactionSaveData.get(level).m_77762_();
                    }

                    boolean fullyInitializedAdditional = faction.center != null
                            && faction.centerLocked
                            && faction.roadsGenerated
                            && VillageClaimIntegration.getFactionIdAt(level, faction.center) != null
                            && FactionEvents.recruitsFactionManager.getFactionByStringID(id) != null;

                    if (fullyInitializedAdditional) {
                        FACTION_COOLDOWN.put(id, now + COOLDOWN_TICKS);
                    }

                    return;
                }

                // Roads are laid once, either queued on RoadTaskAsync when terrain flattening is
                // on or laid as a plain cross. The flag is set right away, including when the road
                // is only queued.
                if (!faction.roadsGenerated) {
                    if (VRConfig.COMMON.ROADS_FLATTEN_TERRAIN.get()) {
                        RoadTaskAsync.enqueueRoad(level, faction.center);
                    } else {
                        com.example.villagerecruits.structures.cityplan.CityRoadPlanner.layStandaloneCross(
                                level, faction.center, faction.id);
                    }
                    VillageBannerPainter.paint(level, faction.center, faction.id);
                    faction.roadsGenerated = true;
                    VillageFactionSaveData.get(level).m_77762_();
                }

                // Runs on every pass that reaches this point, after the roads.
                com.example.villagerecruits.structures.cityplan.CityPlanManager.ensurePlan(
                        level, faction);

            }

            // Marked dirty unconditionally before the final check.
            VillageFactionSaveData.get(level).m_77762_();

            boolean fullyInitializedFinal = faction.center != null
                    && faction.centerLocked
                    && faction.roadsGenerated
                    && VillageClaimIntegration.getFactionIdAt(level, faction.center) != null
                    && FactionEvents.recruitsFactionManager.getFactionByStringID(id) != null;

            if (fullyInitializedFinal) {
                FACTION_COOLDOWN.put(id, now + COOLDOWN_TICKS);
            }
        }
    }

    /**
     * Picks a ChatFormatting color for a new villager team: strongly prefers colors far from
     * {@code avoidRgb}, then the one farthest from every existing faction's color. Candidates are
     * shuffled first with a seed from the level random, so ties break randomly.
     */
    private static ChatFormatting pickDistinctChatColor(ServerLevel level, Integer avoidRgb) {
        // Team colors of all recruits factions, treated as packed RGB.
        List<Integer> used = new ArrayList<>();
        if (FactionEvents.recruitsFactionManager != null) {
            for (RecruitsFaction f : FactionEvents.recruitsFactionManager.getFactions()) {
                used.add(f.getTeamColor());
            }
        }
        List<ChatFormatting> candidates = new ArrayList<>();
        for (ChatFormatting cf : ChatFormatting.values()) {
            // Keeps only formatting entries that are colors and have an RGB value.
            if (cf.m_126664_() && cf.m_126665_() != null) candidates.add(cf);
        }
        if (candidates.isEmpty()) return ChatFormatting.WHITE; // should never happen
        // Shuffling with a seed drawn from the level random decides the order in which tied
        // candidates are met.
        Collections.shuffle(candidates, new Random(level.f_46441_.m_188505_())); // tie-break variety

        ChatFormatting best = null;
        double bestScore = -1;
        for (ChatFormatting cf : candidates) {
            int rgb = cf.m_126665_();
            double score = 0;
            // The largest distance colorDistance can give is about 765 (black against white), so
            // one unit of distance from avoidRgb outweighs any difference in the existing-color
            // term.
            if (avoidRgb != null) score += colorDistance(rgb, avoidRgb) * 1000.0; // prioritize differing from avoidRgb
            double minUsed = Double.MAX_VALUE;
            for (int u : used) minUsed = Math.min(minUsed, colorDistance(rgb, u));
            // With no existing factions, every candidate gets the same 1000, leaving avoidRgb and
            // the shuffle order to decide.
            score += (minUsed == Double.MAX_VALUE) ? 1000.0 : minUsed;
            // Strict greater-than keeps the earlier candidate in shuffled order on a tie.
            if (score > bestScore) {
                bestScore = score;
                best = cf;
            }
        }
        return best != null ? best : ChatFormatting.WHITE;
    }

    /** Perceptual-ish RGB distance (weighted Euclidean) so similar-looking colors score low. */
    private static double colorDistance(int a, int b) {
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        // Red and blue weights shift with the mean red level, while green always weighs 4.
        // Example: pure red against black gives rmean 127.5 and a distance of about 403.
        double rmean = (ar + br) / 2.0;
        double dr = ar - br, dg = ag - bg, db = ab - bb;
        return Math.sqrt((2 + rmean / 256.0) * dr * dr + 4 * dg * dg + (2 + (255 - rmean) / 256.0) * db * db);
    }

    private static byte generateUniqueUnitColor(ServerLevel level) {
        // Makes up to 64 random draws from 16 values; when every value is taken, or the draws keep
        // missing, 0 is returned without being recorded.
        for (int i = 0; i < 64; i++) {
            byte c = (byte) level.f_46441_.m_188503_(16);
            if (!USED_UNIT_COLORS.contains(c)) {
                USED_UNIT_COLORS.add(c);
                return c;
            }
        }
        return (byte) 0;
    }

    private static CompoundTag generateUniqueRandomBanner(ServerLevel level, byte unitColor) {
        for (int i = 0; i < 128; i++) {
            CompoundTag nbt = generateRandomBanner(level, unitColor);
            // The tag's string form serves as the identity of a banner design.
            String hash = nbt.toString();
            if (!USED_BANNER_HASHES.contains(hash)) {
                USED_BANNER_HASHES.add(hash);
                return nbt;
            }
        }
        // After 128 repeats, a fresh design is returned without any uniqueness check.
        return generateRandomBanner(level, unitColor);
    }

    private static CompoundTag generateRandomBanner(ServerLevel level, byte unitColor) {
        ItemStack banner = new ItemStack(net.minecraft.world.item.Items.f_42660_); // White Banner
        banner.m_41714_(Component.m_237113_("Village Banner"));
        // Patterns are written under BlockEntityTag on the item, and the whole stack is then saved
        // into a new tag, which is what callers receive.
        CompoundTag tag = banner.m_41698_("BlockEntityTag");
        ListTag patterns = new ListTag();
        String[] patternCodes = {
            "bs", "ts", "cs", "bo", "cr", "sc",
            "mc", "tl", "tr", "bl", "br", "hh", "vh", "mr", "ms", "tt", "bt"
        };
        int count = 3 + level.f_46441_.m_188503_(3); // 3–5 patterns
        for (int i = 0; i < count; i++) {
            CompoundTag p = new CompoundTag();
            // Each layer draws one pattern code and a dye color from 0 to 15.
            p.m_128359_("Pattern", patternCodes[level.f_46441_.m_188503_(patternCodes.length)]);
            p.m_128405_("Color", level.f_46441_.m_188503_(16));
            patterns.add(p);
        }
        tag.m_128365_("Patterns", patterns);
        return banner.m_41739_(new CompoundTag());
    }

    public static void addRecruit(String id, UUID recruit, ServerLevel level, BlockPos spawnPos) {
        // The whole method runs under FACTION_LOCK.
        synchronized (FACTION_LOCK) {
            // Attackers and player-owned recruits are never registered as village members.
            Entity ent = level.m_8791_(recruit);
                if (ent instanceof AbstractRecruitEntity r && r.getPersistentData().m_128471_("VR_Attacker")) return;
                if (ent instanceof AbstractRecruitEntity r && isRecruitPlayerOwned(r)) return;

        long now = level.m_46467_();
        long nextAllowed = ADD_RECRUIT_COOLDOWN.getOrDefault(id, 0L);

        // Read, like nextAllowed, under the id as passed and before the team override below, so
        // the cooldown decision uses that id's record.
        VillageFaction existing = factions.get(id);
        if (ent instanceof AbstractRecruitEntity recruitEntity) {
            String currentTeam = null;
            if (level.m_6188_().m_83500_(recruitEntity.m_6302_()) != null) {
                currentTeam = level.m_6188_().m_83500_(recruitEntity.m_6302_()).m_5758_();
            }
            // A team that is not a tracked faction does not override the id.
            if (currentTeam != null && factions.containsKey(currentTeam)) {
                id = currentTeam; // keep the recruit's existing village team
            }
        }

        // Only a locked center is needed to enable the cooldown here, a lighter test than the full
        // check that sets it.
        boolean prelimInitialized = existing != null && existing.center != null && existing.centerLocked;
        boolean onCooldown = prelimInitialized && now < nextAllowed;

        if (DEBUG) {
            System.out.println("=== [VR DEBUG] addRecruit START ===");
            System.out.println("[VR DEBUG] id=" + id + " recruit=" + recruit + " spawnPos=" + spawnPos);
            System.out.println("[VR DEBUG] prelimInitialized=" + prelimInitialized + " cooldown=" + onCooldown);
        }

        if (onCooldown) {
            // During cooldown: attach to the faction and its nearest center, skipping claim checks.
            VillageFaction faction = getOrCreate(id);
            faction.addRecruit(recruit);

            BlockPos centerPos = getNearestCenterOfFaction(level, faction, spawnPos);
            // Falls back to the primary center, then to the spawn position.
            if (centerPos == null) centerPos = (faction.center != null) ? faction.center : spawnPos;

                boolean isAttacker = (ent instanceof AbstractRecruitEntity r && r.getPersistentData().m_128471_("VR_Attacker"));
                if (!isAttacker) {
                    // NPC group membership and goals are keyed by the id after any team override.
                    VillageNPCGroupManager.addMember(level, id, centerPos, recruit);
                    if (ent instanceof AbstractRecruitEntity recruitEntity ) {
                        com.example.villagerecruits.npcgroups.VillageGoalInjector.applyVillageGoals(recruitEntity, id);
                    }
                }

            VillageFactionSaveData.get(level).m_77762_();

            return;
        }

        String currentTeam = null;
        if (ent instanceof AbstractRecruitEntity recruitEntity) {
            PlayerTeam team = level.m_6188_().m_83500_(recruitEntity.m_6302_());
            if (team != null) {
                currentTeam = team.m_5758_();
            }
        }
            String claimFaction = VillageClaimIntegration.getFactionIdAt(level, spawnPos);
            // The claim only decides the faction for a recruit not already on a village team.
            boolean recruitHasTeam = (currentTeam != null && factions.containsKey(currentTeam));
            if (!recruitHasTeam && claimFaction != null && !claimFaction.equals(id)) {
                id = claimFaction;
            }

        VillageFaction faction = getOrCreate(id);

            // Join the nearest recorded center of this village; fall back to the spawn position.
            BlockPos centerPos = getNearestCenterOfFaction(level, faction, spawnPos);
            if (centerPos == null) centerPos = spawnPos;
            // Record it as a center of the village if it isn't one yet (only once a primary center exists).
            if (faction.center != null) {
                // addCenterIfAbsent's result decides whether a save is needed.
                if (faction.addCenterIfAbsent(centerPos)) {
                    VillageFactionSaveData.get(level).m_77762_();
                }
            }

            faction.addRecruit(recruit);

                boolean isAttacker = (ent instanceof AbstractRecruitEntity r && r.getPersistentData().m_128471_("VR_Attacker"));
                if (!isAttacker) {
                    VillageNPCGroupManager.addMember(level, id, centerPos, recruit);
                    if (ent instanceof AbstractRecruitEntity recruitEntity ) {
                        com.example.villagerecruits.npcgroups.VillageGoalInjector.applyVillageGoals(recruitEntity, id);
                    }
                }

        // When the faction has exactly one recruit and a center that nothing claims yet, it claims
        // that center.
        if (faction.recruits.size() == 1 && faction.center != null) {
            String claimNow = VillageClaimIntegration.getFactionIdAt(level, faction.center);
            if (claimNow == null) {
                VillageClaimIntegration.ensureVillageClaim(level, faction);
            }
        }

        VillageFactionSaveData.get(level).m_77762_();

        // Unlike the checks in ensureFactionExists, this one also requires at least one recruit.
        boolean fullyInitialized = faction.center != null
                && faction.centerLocked
                && faction.recruits.size() > 0
                && faction.roadsGenerated
                && VillageClaimIntegration.getFactionIdAt(level, faction.center) != null
                && FactionEvents.recruitsFactionManager.getFactionByStringID(id) != null;

        if (fullyInitialized) {
            ADD_RECRUIT_COOLDOWN.put(id, now + ADD_RECRUIT_COOLDOWN_TICKS);
        }

        if (DEBUG) System.out.println("[VR DEBUG] addRecruit END id=" + id + " fullyInitialized=" + fullyInitialized);

            return;
        }
    }

    /**
     * Makes sure {@code uuid} is listed in the existing village faction {@code factionID} and that the
     * live entity carries that VillageFactionID. No-op when the faction is unknown; idempotent otherwise.
     */
    public static void ensureEnrolled(ServerLevel level, String factionID, UUID uuid) {
    if (level == null || factionID == null || factionID.isEmpty() || uuid == null) return;
    boolean added = false;
    synchronized (FACTION_LOCK) {
        VillageFaction faction = factions.get(factionID);
        if (faction == null) return;
        if (!faction.recruits.contains(uuid)) {
            faction.addRecruit(uuid);
            added = true;
        }
    }
    // The save is marked after the lock is released, and only when the UUID was newly added.
    if (added) VillageFactionSaveData.get(level).m_77762_();
    // Also repair the entity's VillageFactionID if it differs.
    if (level.m_8791_(uuid) instanceof AbstractRecruitEntity r
            && !factionID.equals(r.getPersistentData().m_128461_("VillageFactionID"))) {
        // Only a loaded entity can be repaired; an unloaded one keeps its old tag until a later
        // call.
        r.getPersistentData().m_128359_("VillageFactionID", factionID);
    }
    }

    public static void removeRecruit(String id, UUID recruit, ServerLevel level) {
        boolean removed;
        synchronized (FACTION_LOCK) {
            VillageFaction faction = factions.get(id);
            if (faction == null) return;

            // The remove result tells whether the UUID was present, so a repeat removal saves
            // nothing.
            removed = faction.recruits.remove(recruit);
        }
        if (removed && level != null) {
            VillageFactionSaveData.get(level).m_77762_();
        }
    }

        
    public static BlockPos getNearestCenterOfFaction(ServerLevel level, VillageFaction faction, BlockPos from) {
        if (faction == null) return null;
        if (from == null) {
            // No reference point: primary center, else the first additional center, else a claim-derived one.
            if (faction.center != null) return faction.center;
            for (BlockPos c : faction.additionalCenters) if (c != null) return c;
            if (level != null) {
                for (BlockPos c : VillageClaimIntegration.getCentersForFaction(level, faction.id)) {
                    if (c != null) return c;
                }
            }
            return null;
        }

        // Strict less-than means the primary wins ties: from (0, 64, 0), primary (50, 64, 0) and
        // additional (30, 64, 40) both give 2500, and the primary is kept.
        BlockPos best = faction.center;
        double bestDist = (best != null) ? best.m_123331_(from) : Double.MAX_VALUE;

        for (BlockPos c : faction.additionalCenters) {
            double d = c.m_123331_(from);
            if (d < bestDist) {
                bestDist = d;
                best = c;
            }
        }

        // Fallback: no recorded centers, ask claim integration
        if (best == null && level != null) {
            // Only reached when there is neither a primary nor any additional center.
            for (BlockPos c : VillageClaimIntegration.getCentersForFaction(level, faction.id)) {
                double d = c.m_123331_(from);
                if (d < bestDist) {
                    bestDist = d;
                    best = c;
                }
            }
        }

        return best;
    }

    /**
     * Adds the faction's claim-derived centers that aren't recorded yet (compared by X/Z column):
     * the first becomes the primary center if none is set, the rest go to additionalCenters.
     * Saves if anything changed.
     */
    public static void syncCentersFromClaims(ServerLevel level, VillageFaction faction) {
        if (faction == null) return;
        java.util.List<BlockPos> centers = VillageClaimIntegration.getCentersForFaction(level, faction.id);
        if (centers.isEmpty()) return;

        boolean dirty = false;
        if (faction.center == null) {
            // The first claim center becomes primary; the loop below then skips it through
            // sameColumn.
            faction.center = centers.get(0);
            dirty = true;
        }
        for (BlockPos c : centers) {
            // Comparing X and Z only means a claim center at another height in the same column
            // counts as already recorded.
            if (sameColumn(c, faction.center)) continue;
            if (faction.additionalCenters.stream().anyMatch(a -> sameColumn(a, c))) continue;
            faction.additionalCenters.add(c);
            dirty = true;
        }
        if (dirty) VillageFactionSaveData.get(level).m_77762_();
    }

    private static boolean sameColumn(BlockPos a, BlockPos b) {
        return a != null && b != null && a.m_123341_() == b.m_123341_() && a.m_123343_() == b.m_123343_();
    }

    public static List<BlockPos> getAllCentersOfFaction(VillageFaction faction) {
        // Always a new list with the primary first, so callers may change it; null entries in
        // additionalCenters are kept.
        List<BlockPos> centers = new ArrayList<>();
        if (faction == null) return centers;

        if (faction.center != null) {
            centers.add(faction.center);
        }
        if (faction.additionalCenters != null && !faction.additionalCenters.isEmpty()) {
            centers.addAll(faction.additionalCenters);
        }
        return centers;
    }

/**
 * Removes every faction for which {@link VillageFaction#isCompletelyEmpty} holds, logging why, then saves.
 */
public static void cleanupEmptyFactions(ServerLevel level) {
    synchronized (FACTION_LOCK) {
        // Removing through the iterator deletes entries during the loop without a concurrent
        // modification error.
        Iterator<Map.Entry<String, VillageFaction>> it = factions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, VillageFaction> entry = it.next();
            VillageFaction f = entry.getValue();

            boolean isEmpty = f.isCompletelyEmpty(level);

            if (isEmpty) {
                boolean hasCenter = f.center != null;
                int extraCenters = f.additionalCenters != null ? f.additionalCenters.size() : 0;
                int recruitsCount = f.recruits.size();
                boolean hasClaim = VillageClaimIntegration.hasClaim(level, f.id);
                boolean hasRecruitsFaction = FactionEvents.recruitsFactionManager.getFactionByStringID(f.id) != null;

                // The log line lists the state that made the faction count as empty.
                System.out.println("[VR CLEANUP] Removing faction " + f.id
                    + " because: center=" + f.center
                    + ", extraCenters=" + extraCenters
                    + ", recruits=" + recruitsCount
                    + ", hasClaim=" + hasClaim
                    + ", hasRecruitsFaction=" + hasRecruitsFaction);

                // Only the map entry is removed; the team, recruits faction and entries in the id
                // sets and cooldown maps stay.
                it.remove();
            }
        }
        // Marked dirty even when nothing was removed.
        VillageFactionSaveData.get(level).m_77762_();
    }
}

    public static VillageFaction getNearestValidAttackerFaction(ServerLevel level, net.minecraft.core.BlockPos origin) {
        VillageFaction best = null;
        double bestDist = Double.MAX_VALUE;
        for (VillageFaction vf : getAllFactions()) {
            if (!VillageFactionManager.isAiVillageFaction(vf.id)) continue;
            // Only claim-derived centers count here, not the recorded ones, so a faction without
            // claims is skipped.
            java.util.List<BlockPos> centers = VillageClaimIntegration.getCentersForFaction(level, vf.id);
            if (centers.isEmpty()) continue;
            BlockPos nearest = centers.stream().min((a,b)->Double.compare(a.m_123331_(origin), b.m_123331_(origin))).orElse(null);
            if (nearest == null) continue;
            boolean hasGarrison = false;
            for (BlockPos center : centers) {
                // A faction qualifies only if at least one of its claim centers has a recruit
                // counted there.
                if (VRQueries.countRecruitsAtCenter(level, vf.id, center) > 0) {
                    hasGarrison = true;
                    break;
                }
            }
            if (!hasGarrison) continue;
            // Squared distance from origin to the faction's nearest claim center.
            double dist = nearest.m_123331_(origin);
            if (dist < bestDist) { bestDist = dist; best = vf; }
        }
        return best;
    }

    /**
     * True when any NPC group whose id is {@code factionId}, or starts with it followed by a separator, has at
     * least one loaded, living member.
     */
    public static boolean hasAliveRecruits(ServerLevel level, String factionId) {
        Map<String, VillageNPCGroupManager.NPCGroup> groups = VillageNPCGroupManager.getAllGroups(level);
        for (VillageNPCGroupManager.NPCGroup g : groups.values()) {
            // A prefix match with a boundary: for factionId village_1_2_3, the group
            // village_1_2_3_north matches because '_' follows, while village_1_2_34 is skipped
            // because a digit follows.
            if (!g.groupID.startsWith(factionId)) continue;
            if (g.groupID.length() > factionId.length()
                    && Character.isLetterOrDigit(g.groupID.charAt(factionId.length()))) continue;
            for (java.util.UUID id : g.members) {
                // Members that are not loaded give null and are ignored, so a faction whose living
                // recruits are all unloaded reads as having none.
                Entity e = level.m_8791_(id);
                if (e instanceof net.minecraft.world.entity.LivingEntity le && !le.m_21224_()) return true;
            }
        }
        return false;
    }

}
