package com.example.villagerecruits.faction;

import com.example.villagerecruits.armory.GearKey;
import com.example.villagerecruits.armory.GearSet;
import com.example.villagerecruits.armory.Loadout;
import com.example.villagerecruits.armory.TroopClass;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.technology.Technology;
import com.talhanation.recruits.FactionEvents;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class VillageFaction {

    public final String id;
    public final Set<UUID> recruits = new HashSet<>();

    public int workers = 0;

    /** Run-build queue cursor; -1 = not started. */
    public int buildOffset = -1;
    /** Whether the road network has been laid. */
    public boolean roadsGenerated = false;
    public boolean foodStockGranted = false;
    /** Auto-fixer scan position; -1 = not started. */
    public int autoFixOffset = -1;
    /** Game time of the last auto-fix sweep this village ran. */
    public long lastAutoFix = 0L;
    public int economyPoints = 0;
    /** Expansion is paid separately from the economy points. */
    public int expansionPoints = 0;
    public int constructionPoints = 0;
    /** Charcoal output still queued, and the time left before it is ready. */
    public int charcoalPending = 0;
    public int charcoalReadyIn = 0;
    /** Banked aviation fuel. */
    public int aviationFuel = 0;
    /** Material units banked per family. */
    public final EnumMap<ResourceFamily, Integer> materials =
            new EnumMap<>(ResourceFamily.class);

    /** Ore counters by type. */
    public final Map<String, Integer> oreCounts = new HashMap<>();

    /** Income meter rates by family name. */
    public final Map<String, Double> incomeRates = new HashMap<>();

    // ── supply chain ───────────────────────────────────────────────────────

    /** Deliveries not yet credited to {@link #materials}. */
    public final EnumMap<ResourceFamily, Integer> pendingMaterials =
            new EnumMap<>(ResourceFamily.class);

    /** Deficit ledger: demand that could not be covered yet, per family. */
    public final EnumMap<ResourceFamily, Integer> materialDebt =
            new EnumMap<>(ResourceFamily.class);

    /** Physical stock per family, keyed by center column (see {@link #centerKey}). */
    public final Map<Long, EnumMap<ResourceFamily, Integer>> physicalByCenter =
            new HashMap<>();

    public final Map<String, Integer> pendingOreCounts = new HashMap<>();
    public final Map<String, Integer> oreDebt = new HashMap<>();
    public final Map<Long, Map<String, Integer>> physicalOreByCenter = new HashMap<>();

    public int economyOffset = -1;

    /** Secondary centers besides {@link #center}, one per x/z column. */
    public List<BlockPos> additionalCenters = new ArrayList<>();

    /** Add a secondary center unless the column is already covered. Never duplicates. */
    public boolean addCenterIfAbsent(BlockPos pos) {
        if (pos == null) {
            return false;
        }
        if (sameColumn(pos, center)) {
            return false;
        }
        for (BlockPos c : additionalCenters) {
            if (sameColumn(c, pos)) {
                return false;
            }
        }
        additionalCenters.add(pos);
        return true;
    }

    /**
     * Drop null secondary centers and those that share an x/z column with
     * another center, the primary included.
     * @return how many entries were removed
     */
    public int dedupeCenters() {
        if (additionalCenters.isEmpty()) {
            return 0;
        }
        List<BlockPos> kept = new ArrayList<>(additionalCenters.size());
        for (BlockPos c : additionalCenters) {
            if (c == null || sameColumn(c, center) ) {
                continue;
            }
            boolean dup = false;
            for (BlockPos k : kept) {
                if (sameColumn(k, c)) {
                    dup = true;
                    break;
                }
            }
            if (!dup) {
                kept.add(c);
            }
        }
        int removed = additionalCenters.size() - kept.size();
        if (removed > 0) {
            additionalCenters = kept;
        }
        return removed;
    }

    private static boolean sameColumn(BlockPos a, BlockPos b) {
        return a != null && b != null
                && a.m_123341_() == b.m_123341_()
                && a.m_123343_() == b.m_123343_();
    }

    // ── bed-based population engine ──────────────────────────────────────

    /** True once the root center bed has been locked. */
    public boolean centerLocked = false;
    /** Cheat-mode: when true, economy point checks are bypassed. */
    public boolean cheatMode = false;

    public int currentPopulationCap = -1;

    /** Per-center villager ledger, keyed by {@link #centerKey}. -1 = unknown. */
    public final Map<Long, Integer> centerVillagerLedger = new HashMap<>();

    /** Per-center militia-eligible ledger, keyed by {@link #centerKey}. -1 = unknown. */
    public final Map<Long, Integer> centerMilitiaEligibleLedger = new HashMap<>();

    /** Pending recruit counter plus stockpiled abstract recruits at this center. */
    public int getPendingRecruitTotal(BlockPos center) {
        return getPendingRecruits(center) + getAbstractRecruits(center).size();
    }

    /** Most abstract recruits one center can hold. */
    private static final int MAX_ABSTRACT_RECRUITS = 64;

    /** Stockpiled recruits per center, keyed by {@link #centerKey}. */
    public final Map<Long, List<AbstractRecruit>>
            centerAbstractRecruits = new HashMap<>();

    /** Per-center bed ledger, keyed by {@link #centerKey}. -1 = unknown. */
    public final Map<Long, Integer> centerBedLedger = new HashMap<>();

    /** Chunk-column key of a position: chunk X in the high 32 bits, chunk Z in the low 32 bits. */
    public static long centerKey(BlockPos c) {
        return ((long) (c.m_123341_() >> 4) << 32) | ((c.m_123343_() >> 4) & 0xffffffffL);
    }

    /** Reads -1 when unknown. */
    public int getLedgerPop(BlockPos c) {
        return c == null ? -1 : centerVillagerLedger.getOrDefault(centerKey(c), -1);
    }

    public void setLedgerPop(BlockPos c, int pop) {
        if (c != null) {
            centerVillagerLedger.put(centerKey(c), Math.max(0, pop));
        }
    }

    /** Reads -1 when unknown. */
    public int getMilitiaEligible(BlockPos c) {
        return c == null ? -1 : centerMilitiaEligibleLedger.getOrDefault(centerKey(c), -1);
    }

    public void setMilitiaEligible(BlockPos c, int eligible) {
        if (c != null) {
            centerMilitiaEligibleLedger.put(centerKey(c), Math.max(0, eligible));
        }
    }

    public int getPendingRecruits(BlockPos c) {
        return c == null ? 0 : Math.max(0, centerPendingRecruits.getOrDefault(centerKey(c), 0));
    }

    public void setPendingRecruits(BlockPos c, int n) {
        if (c == null) { return; }
        if (n <= 0) { centerPendingRecruits.remove(centerKey(c)); }
        else { centerPendingRecruits.put(centerKey(c), n); }
    }

    public List<AbstractRecruit> getAbstractRecruits(BlockPos c) {
        if (c == null) { return List.of(); }
        List<AbstractRecruit> list =
                centerAbstractRecruits.get(centerKey(c));
        return list == null ? List.of() : list;
    }

    /** Adds a stockpiled recruit at this center. False when either argument is
     *  null or the center already holds the maximum. */
    public boolean addAbstractRecruit(BlockPos c, AbstractRecruit r) {
        if (c == null || r == null) { return false; }
        List<AbstractRecruit> list =
                centerAbstractRecruits.computeIfAbsent(centerKey(c), k -> new ArrayList<>());
        if (list.size() >= MAX_ABSTRACT_RECRUITS) { return false; }
        list.add(r);
        return true;
    }

    public void removeAbstractRecruit(BlockPos c,
            AbstractRecruit r) {
        if (c == null || r == null) { return; }
        List<AbstractRecruit> list =
                centerAbstractRecruits.get(centerKey(c));
        if (list == null) { return; }
        list.remove(r);
        if (list.isEmpty()) { centerAbstractRecruits.remove(centerKey(c)); }
    }

    /** Reads -1 when unknown. */
    public int getBedLedger(BlockPos c) {
        return c == null ? -1 : centerBedLedger.getOrDefault(centerKey(c), -1);
    }

    public void setBedLedger(BlockPos c, int beds) {
        if (c != null) {
            centerBedLedger.put(centerKey(c), Math.max(0, beds));
        }
    }

    /** Pending recruit counter per center, keyed by {@link #centerKey}. */
    public final Map<Long, Integer> centerPendingRecruits = new HashMap<>();

    /** Per-center population cap, keyed by {@link #centerKey}. */
    public final Map<Long, Integer> centerPopulationCaps = new HashMap<>();

    /** Reads -1 when unknown. */
    public int getCenterCap(BlockPos c) {
        return c == null ? -1 : centerPopulationCaps.getOrDefault(centerKey(c), -1);
    }

    public void setCenterCap(BlockPos c, int cap) {
        if (c != null) {
            centerPopulationCaps.put(centerKey(c), cap);
        }
    }

    // ── ruling structure ──────────────────────────────────────────────────
    /** Kind of rule this society lives under; null = not yet chosen. */
    public String specialType = null;
    public String specialName = null;

    // ── technology ────────────────────────────────────────────────────────
    public final LinkedHashMap<Technology, Integer> techLevels = new LinkedHashMap<>();
    public final LinkedHashSet<Technology> techDisabled = new LinkedHashSet<>();
    public Technology researchingTech = null;
    public int researchProgress = 0;
    public Technology researchingTech2 = null;
    public int researchProgress2 = 0;
    public String starterTech = null;
    public long armourSeenAt = 0L;

    // ── war reaction (see WarReaction) ────────────────────────────────────
    /** Game time of the most recent war outcome; 0 = none on record. */
    public long warOutcomeAt = 0L;
    public boolean warOutcomeWin = false;
    public BlockPos warOutcomeCenter = null;

    // ── the armoury ───────────────────────────────────────────────────────
    /** Loadout per troop class. */
    public final EnumMap<TroopClass, Loadout> loadouts =
            new EnumMap<>(TroopClass.class);

    /** Gear sets by key. */
    public final Map<GearKey, GearSet> gear = new LinkedHashMap<>();

    public BlockPos center = null;
    public BlockPos rootBed   = null;

    /** Shared group UUID for this village's army; null when it has none. */
    public UUID armyGroupUUID   = null;

    /**
     * Synthetic owner UUID for the Recruits entities that belong to this
     * village. It is not a real player.
     */
    public UUID fakePlayerUUID = null;

    public VillageFaction(String id) {
        this.id = id;
    }

    // ── recruit management ─────────────────────────────────────────────────

    public void addRecruit(UUID uuid) {
        this.recruits.add(uuid);
    }

    public void removeRecruit(UUID uuid) {
        this.recruits.remove(uuid);
    }

    public boolean hasRecruits() {
        return !recruits.isEmpty();
    }

    public boolean isEmpty() {
        return recruits.isEmpty();
    }

    // ── economy ────────────────────────────────────────────────────────────

    public void addPoints(int amount) {
        this.economyPoints += amount;
    }

    public boolean spendPoints(int amount) {
        if (cheatMode) return true;
        if (this.economyPoints >= amount) {
            this.economyPoints -= amount;
            return true;
        }
        return false;
    }

    public int getPoints() {
        return economyPoints;
    }

    // ── workers ────────────────────────────────────────────────────────────

    public void setWorkers(int count) {
        this.workers = count;
    }

    public int getWorkers() {
        return workers;
    }

    // ── army ───────────────────────────────────────────────────────────────

    public boolean hasArmy() {
        return armyGroupUUID != null;
    }

    @Override
    public String toString() {
        return "VillageFaction{" +
                "id='" + id + '\'' +
                ", recruits=" + recruits.size() +
                ", workers=" + workers +
                ", economyPoints=" + economyPoints +
                ", expansionPoints=" + expansionPoints +
                ", center=" + center +
                ", centerLocked=" + centerLocked +
                ", rootBed=" + rootBed +
                ", armyGroupUUID=" + armyGroupUUID +
                ", fakePlayerUUID=" + fakePlayerUUID +
                '}';
    }

    /**
     * True when this faction is an empty shell safe to retire entirely:
     * no centre, no second centre, no recruits, no claim and no
     * recruits-mod registration.
     */
    public boolean isCompletelyEmpty(ServerLevel level) {
        if (center != null) {
            return false;
        }
        if (additionalCenters != null && !additionalCenters.isEmpty()) {
            return false;
        }
        if (!recruits.isEmpty()) {
            return false;
        }
        if (VillageClaimIntegration.hasClaim(level, id)) {
            return false;
        }
        if (FactionEvents.recruitsFactionManager.getFactionByStringID(id) != null) {
            return false;
        }
        return true;
    }
}
