package com.example.villagerecruits.network;

import com.example.villagerecruits.armory.ArmorKit;
import com.example.villagerecruits.armory.ArmoryAccess;
import com.example.villagerecruits.armory.ArmoryDefaults;
import com.example.villagerecruits.armory.ArmoryIds;
import com.example.villagerecruits.armory.ArmoryRoster;
import com.example.villagerecruits.armory.GearKey;
import com.example.villagerecruits.armory.GearSet;
import com.example.villagerecruits.armory.Loadout;
import com.example.villagerecruits.armory.TroopClass;
import com.example.villagerecruits.armory.TroopKind;
import com.example.villagerecruits.armory.cost.ArmoryPricing;
import com.example.villagerecruits.armory.cost.ArmorySourcing;
import com.example.villagerecruits.armory.cost.ItemPrice;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.curios.CuriosBridge;
import com.example.villagerecruits.data.CommanderSaveData;
import com.example.villagerecruits.data.FieldArmyData;
import com.example.villagerecruits.data.TroopColumnData;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.economy.VillageEquipmentTiers;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.fog.VillageSighting;
import com.example.villagerecruits.intel.IntelData;
import com.example.villagerecruits.intel.IntelRecord;
import com.example.villagerecruits.intel.ScoutMission;
import com.example.villagerecruits.npcgroups.FieldArmyManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.technology.StarterTech;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.TechCosts;
import com.example.villagerecruits.technology.TechManager;
import com.example.villagerecruits.technology.TechState;
import com.example.villagerecruits.technology.Technology;
import com.mojang.logging.LogUtils;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Team;

import org.slf4j.Logger;

/**
 * Builds the server-side payloads for managed UI reads.
 */
public final class VRQueries {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Loaded recruits physically near a village count even before they join the managed roster. */
    private static final double LOCAL_RECRUIT_RADIUS = 48.0;
    /** Centers this close collapse to one entry in the count merge. */
    private static final long DEDUP_DIST_SQ = 24L * 24L;

    /** The viewer identity used across the system: the Scoreboard team name. Null without a team. */
    public static String viewerId(ServerPlayer sp) {
        if (sp == null) return null;
        Team t = sp.m_5647_();
        return t != null ? t.m_5758_() : null;
    }

    /** What the footer on the content panel shows, chat-style formatted. */
    public static String describeCount(ServerLevel level, String factionId, BlockPos center) {
        VillageNPCGroupManager.NPCGroup g = VillageNPCGroupManager.findVillageGroupNear(
                level, factionId, center, 24.0);
        // Count the managed village roster and the loaded-recruit scan; use the higher value when they disagree.
        int groupCount = g != null ? VillageNPCGroupManager.pruneAndCountMembers(level, g) : 0;
        int physical = countRecruitsPhysicallyNear(level, factionId, center, LOCAL_RECRUIT_RADIUS);
        // Officers outside the roster add on top.
        int commanders = countCommandersAtCenter(level, center, g);
        VillageFaction f = VillageFactionManager.getFaction(factionId);
        int records = f != null ? f.getAbstractRecruits(center).size() : 0;
        int legacy = f != null ? f.getPendingRecruits(center) : 0;
        int paperElites = 0;
        if (f != null) for (AbstractRecruit man : f.getAbstractRecruits(center)) if (man.isElite()) paperElites++;
        int total = Math.max(groupCount, physical) + commanders + records + legacy;
        return "\u00a77shown \u00a7f" + total + " \u00a78= max(roster \u00a7f" + groupCount + "\u00a78, in world \u00a7f"
                + physical + "\u00a78) + officers \u00a7f" + commanders + "\u00a78 + on paper \u00a7f" + records
                + (paperElites > 0 ? "\u00a78 [\u00a7e" + paperElites + " elite\u00a78]" : "")
                + "\u00a78 (legacy \u00a7f" + legacy + "\u00a78)";
    }

    /**
     * How many recruits stand at this village center right now.
     *
     * The managed roster and the loaded-recruit scan are merged by taking the
     * larger of the two; officers outside the roster and pending recruits at
     * this center add on top.
     */
    public static int countRecruitsAtCenter(ServerLevel level, String factionId, BlockPos center) {
        VillageNPCGroupManager.NPCGroup g = VillageNPCGroupManager.findVillageGroupNear(
                level, factionId, center, 24.0);
        int groupCount = g != null ? VillageNPCGroupManager.pruneAndCountMembers(level, g) : 0;
        int physical = countRecruitsPhysicallyNear(level, factionId, center, LOCAL_RECRUIT_RADIUS);
        // Only commanders NOT already counted as group members are added, so a
        // commander placed inside the group never double-counts.
        int commanders = countCommandersAtCenter(level, center, g);
        VillageFaction f = VillageFactionManager.getFaction(factionId);
        int pending = f != null ? f.getPendingRecruitTotal(center) : 0;
        return Math.max(groupCount, physical) + commanders + pending;
    }

    /**
     * Count the commanders recorded at this center that are NOT already part of
     * the managed group. Any failure while reading the records counts as zero.
     */
    private static int countCommandersAtCenter(ServerLevel level, BlockPos center,
                                                VillageNPCGroupManager.NPCGroup group) {
        if (level == null || center == null) return 0;
        int n = 0;
        try {
            for (CommanderSaveData.Rec rec
                    : CommanderSaveData.recordsIfPresent(VillageFaction.centerKey(center))) {
                if (rec == null || rec.uuid == null) continue;
                // Already a regular group member -> already counted in groupCount.
                if (group != null && inGroup(group, rec.uuid)) continue;
                // Count a living commander; drop a confirmed-removed one silently.
                Entity e = level.m_8791_(rec.uuid);
                if (e instanceof LivingEntity le && !le.m_6084_()) continue;
                n++;
            }
        } catch (Throwable ignored) {
            return 0;
        }
        return n;
    }

    private static boolean inGroup(VillageNPCGroupManager.NPCGroup group, UUID uuid) {
        return uuid.equals(group.leader) || group.members.contains(uuid);
    }

    /**
     * Loaded recruit entities of this faction near the center.
     */
    public static int countLoadedRecruitsAtCenter(ServerLevel level, String factionId, BlockPos center) {
        if (level == null || factionId == null || center == null) return 0;
        return countRecruitsPhysicallyNear(level, factionId, center, LOCAL_RECRUIT_RADIUS);
    }

    /**
     * Scan loaded recruits near the center that belong to this faction's team.
     */
    private static int countRecruitsPhysicallyNear(ServerLevel level, String factionId,
                                             BlockPos center, double radius) {
        AABB box = new AABB(center).m_82400_(radius);
        List<AbstractRecruitEntity> list = level.m_6443_(AbstractRecruitEntity.class, box, r -> {
            // Only count a recruit that is actually alive.
            if (r == null || !r.m_6084_()) return false;
            // Workers and attackers are excluded.
            if (VillageNPCGroupManager.isNonSoldierRecruit(r)) return false;
            if (r.getPersistentData().m_128471_("VR_Attacker")) return false;
            // Commanders are counted separately.
            if (r.getPersistentData().m_128471_("VR_Commander")) return false;
            // A recruit with a real owner elsewhere is not this village's own force.
            if (FactionTargeting.realOwnerOf(r) != null) return false;
            Team t = level.m_6188_().m_83500_(r.m_6302_());
            return t != null && factionId.equals(t.m_5758_());
        });
        // AABB query already scopes this to the radius (no further radius filter needed).
        return list.size();
    }

    /** True if the player currently leads their recruits faction. */
    public static boolean isTeamLeader(ServerPlayer sp) {
        if (sp == null) return false;
        Team team = sp.m_5647_();
        if (team == null) return false;
        RecruitsFaction rf = FactionEvents.recruitsFactionManager.getFactionByStringID(team.m_5758_());
        if (rf == null) return false;
        UUID leader = rf.getTeamLeaderUUID();
        return leader != null && leader.equals(sp.m_20148_());
    }

    // ------------------------------------------------------------ server-handled reads

    public static S2COverviewData buildOverview(ServerLevel level, String viewerId) {
        if (viewerId == null) return new S2COverviewData(0, 0, 0);
        List<BlockPos> centers = new ArrayList<>(ownCenters(level, viewerId));
        int economy = 0, expansion = 0;
        VillageFaction f = VillageFactionManager.getFaction(viewerId);
        if (f != null) {
            economy = f.economyPoints;
            expansion = f.expansionPoints;
        }
        return new S2COverviewData(countDistinctCenters(centers), economy, expansion);
    }

    public static S2CMaterialsData buildMaterials(ServerLevel level, String viewerId) {
        if (viewerId == null) return new S2CMaterialsData(0, 0, 0, 0, 0, Collections.emptyMap());
        VillageFaction f = VillageFactionManager.getFaction(viewerId);
        if (f == null) return new S2CMaterialsData(0, 0, 0, 0, 0, Collections.emptyMap());
        int wood = VillageMaterialStock.get(f, ResourceFamily.WOOD);
        int stone = VillageMaterialStock.get(f, ResourceFamily.STONE);
        int sand = VillageMaterialStock.get(f, ResourceFamily.SAND);
        int wool = VillageMaterialStock.get(f, ResourceFamily.WOOL);
        int cap = VillageMaterialStock.capFor(level, f);
        Map<String, Integer> equipment = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> e : f.oreCounts.entrySet()) {
            // Negative counts (debt) are kept too; only zero entries are skipped.
            if (e.getValue() == null || e.getValue() == 0) continue;
            equipment.put(e.getKey(), e.getValue());
        }
        return new S2CMaterialsData(wood, stone, sand, wool, cap, equipment);
    }

    public static S2CArmoryData buildArmory(ServerLevel level, ServerPlayer viewer) {
        String viewerId = viewerId(viewer);
        VillageFaction f = viewerId == null ? null : VillageFactionManager.getFaction(viewerId);
        boolean canEdit = isTeamLeader(viewer);
        boolean curiosOn = CuriosBridge.enabled();
        List<String> curioSlots = curiosOn ? CuriosBridge.recruitSlots(level) : List.of();
        if (f == null) return new S2CArmoryData(List.of(), List.of(), Map.of(), Map.of(),
                List.of(), 0, canEdit, curiosOn, curioSlots);

        int bestTier = VillageEquipmentTiers.bestTierFor(f);

        // Current strength per rank, in one pass over this faction's recruits.
        EnumMap<TroopClass, Integer> counts = new EnumMap<>(TroopClass.class);
        for (AbstractRecruitEntity recruit : ArmoryRoster.live(level, f)) {
            counts.merge(TroopClass.of(level, recruit), 1, Integer::sum);
        }

        List<S2CArmoryData.Row> rows = new ArrayList<>();
        for (TroopClass rank : TroopClass.byPriority()) {
            Loadout lo = ArmoryAccess.loadoutFor(f, rank);
            rows.add(new S2CArmoryData.Row(rank.name(), lo.weapon.name(), lo.armorTierCap,
                    lo.shield.name(), lo.enchants.name(),
                    counts.getOrDefault(rank, 0), lo.effectiveTier(rank, bestTier)));
        }

        List<S2CArmoryData.Gear> gear = new ArrayList<>();
        for (Map.Entry<GearKey, GearSet> e : f.gear.entrySet()) {
            GearSet set = e.getValue();
            if (set == null || set.isEmpty()) continue;
            List<S2CArmoryData.Kit> kits = new ArrayList<>();
            for (ArmorKit kit : set.armor) {
                kits.add(new S2CArmoryData.Kit(kit.head, kit.chest, kit.legs, kit.feet));
            }
            Map<String, List<String>> curios = new LinkedHashMap<>();
            set.curios.forEach((slot, items) -> {
                if (items != null && !items.isEmpty()) curios.put(slot, new ArrayList<>(items));
            });
            gear.add(new S2CArmoryData.Gear(e.getKey().encode(),
                    new ArrayList<>(set.main), new ArrayList<>(set.sidearm),
                    new ArrayList<>(set.offhand), new ArrayList<>(set.breaker),
                    kits, curios));
        }

        // Spawn defaults per troop kind and tier ship with the payload.
        Map<String, Map<String, String>> defaults = new LinkedHashMap<>();
        for (TroopKind kind : TroopKind.values()) {
            for (int tier = 1; tier <= 3; tier++) {
                Map<String, String> slots = new LinkedHashMap<>();
                ArmoryDefaults.forKey(kind, tier).forEach(
                        (s, id) -> slots.put(s.name(), id));
                defaults.put(kind.name() + "|" + tier, slots);
            }
        }
        Map<String, S2CArmoryData.Quote> quotes = new LinkedHashMap<>();
        List<String> villageSupplied = ArmorySourcing.convertibleItems();
        // Pricing runs on the server thread, so its duration is measured and slow runs are logged.
        long quotesStarted = System.nanoTime();
        if (!f.cheatMode && ArmoryPricing.enabled()) {
            // Price each distinct item once.
            Set<String> wanted = new LinkedHashSet<>(villageSupplied);
            // Also quote the items in the viewer's inventory.
            if (viewer != null) {
                for (net.minecraft.world.item.ItemStack s : viewer.m_150109_().f_35974_) {
                    if (s == null || s.m_41619_()) continue;
                    String id = ArmoryIds.idOf(s);
                    if (!id.isEmpty()) wanted.add(id);
                }
            }
            for (S2CArmoryData.Gear g : gear) {
                wanted.addAll(g.main());
                wanted.addAll(g.sidearm());
                wanted.addAll(g.offhand());
                wanted.addAll(g.breaker());
                for (S2CArmoryData.Kit k : g.armor()) {
                    wanted.add(k.head());
                    wanted.add(k.chest());
                    wanted.add(k.legs());
                    wanted.add(k.feet());
                }
                for (List<String> ids : g.curios().values()) wanted.addAll(ids);
            }
            for (String id : wanted) {
                if (id == null || id.isBlank()) continue;
                ItemPrice price = ArmoryPricing.priceOf(level, id);
                quotes.put(id, new S2CArmoryData.Quote(!price.isRefused(), price.describe()));
            }
        }
        long quotesMs = (System.nanoTime() - quotesStarted) / 1_000_000L;
        if (quotesMs >= 20) {
            LOGGER.warn("[Armory] {} quotes took {} ms on the server thread",
                    quotes.size(), quotesMs);
        }
        return new S2CArmoryData(rows, gear, defaults, quotes, villageSupplied, bestTier,
                canEdit, curiosOn, curioSlots);
    }

    public static S2CTechData buildTech(ServerLevel level, String viewerId) {
        boolean treeEnabled = TechAccess.treeEnabled();
        VillageFaction f = viewerId == null ? null : VillageFactionManager.getFaction(viewerId);
        if (f == null) return new S2CTechData(treeEnabled, List.of(), List.of(), 1, "",
                Collections.emptyMap(), false);
        // Whether the starter offer applies; it only marks unbought rows from the starter pool.
        final boolean starterOffer = StarterTech.isAvailable(f);
        List<S2CTechData.Row> rows = new ArrayList<>();
        for (Technology tech : TechAccess.offered()) {
            int lvl = TechState.level(f, tech);
            boolean maxed = lvl >= tech.maxLevel;
            TechCosts.Price price = TechCosts.nextLevelPrice(f, tech);
            rows.add(new S2CTechData.Row(tech.key, lvl,
                    TechState.isDisabledByOwner(f, tech), TechAccess.isDisabledByAdmin(tech),
                    TechState.prerequisitesMet(f, tech),
                    !maxed && TechCosts.canAfford(f, tech),
                    maxed ? 0 : price.materials().get(ResourceFamily.WOOD),
                    maxed ? 0 : price.materials().get(ResourceFamily.STONE),
                    maxed ? 0 : price.materials().get(ResourceFamily.SAND),
                    maxed ? 0 : price.materials().get(ResourceFamily.WOOL),
                    maxed ? 0 : price.ingots(),
                    maxed ? 0 : price.research(),
                    starterOffer && StarterTech.isInPool(tech) && lvl <= 0));
        }
        int slots = TechManager.researchSlots(f);
        List<S2CTechData.Job> jobs = new ArrayList<>();
        // Read by fixed slot index; a running job in a slot raises the reported slot count to cover it.
        for (int slot = 0; slot < 2; slot++) {
            Technology running = TechState.researching(f, slot);
            if (running != null) {
                jobs.add(new S2CTechData.Job(slot, running.key,
                        TechState.progress(f, slot), TechState.required(f, slot),
                        TechManager.ticksRemaining(f, slot)));
                slots = Math.max(slots, slot + 1);
            }
        }
        String slotHint = slotHint(f, slots);
        // Spendable stock per material family, plus iron ingots.
        Map<String, Integer> stock = new LinkedHashMap<>();
        for (ResourceFamily family : ResourceFamily.values()) {
            stock.put(family.name(), VillageMaterialStock.spendable(f, family));
        }
        stock.put("iron_ingot",
                VillageEquipmentStock.spendable(f, "iron_ingot"));
        return new S2CTechData(treeEnabled, rows, jobs, slots, slotHint, stock, starterOffer);
    }

    /**
     * Why there is still only one slot, or "" once there are two.
     */
    private static String slotHint(VillageFaction f, int slots) {
        if (slots >= 2) return "";
        int missing = TechManager.villagersToSecondSlot(f);
        if (missing <= 0) return "";
        return "A second research project unlocks at "
                + com.example.villagerecruits.config.VRConfig.COMMON.TECH_SECOND_SLOT_MIN_POPULATION.get()
                + " villagers (" + missing + " more).";
    }

    // ------------------------------------------------------------ centers / markers

    /** True if pos is one of the faction's own centers. */
    public static boolean isOwnCenter(ServerLevel level, String factionId, BlockPos pos) {
        if (factionId == null || pos == null) return false;
        for (BlockPos c : ownCenters(level, factionId)) {
            if (sameCenter(c, pos)) return true;
        }
        return false;
    }

    /**
     * The faction whose center contains pos, or null. Claim centers are checked
     * first, then the centers registered with each faction.
     */
    public static String factionIdAtCenter(ServerLevel level, BlockPos pos) {
        if (pos == null) return null;
        for (Map.Entry<BlockPos, String> e :
                VillageClaimIntegration.getAllCentersWithFactions(level).entrySet()) {
            if (sameCenter(e.getKey(), pos)) return e.getValue();
        }
        synchronized (VillageFactionManager.FACTION_LOCK) {
            for (VillageFaction f : VillageFactionManager.getAllFactions()) {
                for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                    if (sameCenter(c, pos)) return f.id;
                }
            }
        }
        return null;
    }

    private static boolean sameCenter(BlockPos a, BlockPos b) {
        if (a == null || b == null) return false;
        long dx = a.m_123341_() - b.m_123341_();
        long dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz < DEDUP_DIST_SQ;
    }

    private static List<BlockPos> ownCenters(ServerLevel level, String factionId) {
        List<BlockPos> centers = new ArrayList<>(VillageClaimIntegration.getCentersForFaction(level, factionId));
        synchronized (VillageFactionManager.FACTION_LOCK) {
            VillageFaction f = VillageFactionManager.getFaction(factionId);
            if (f != null) centers.addAll(VillageFactionManager.getAllCentersOfFaction(f));
        }
        return centers;
    }

    private static int countDistinctCenters(List<BlockPos> centers) {
        List<BlockPos> placed = new ArrayList<>();
        for (BlockPos c : centers) {
            if (c == null) continue;
            boolean dup = false;
            for (BlockPos p : placed) {
                long dx = p.m_123341_() - c.m_123341_();
                long dz = p.m_123343_() - c.m_123343_();
                if (dx * dx + dz * dz < DEDUP_DIST_SQ) { dup = true; break; }
            }
            if (!dup) placed.add(c);
        }
        return placed.size();
    }

    /** Visible map dots: claim centers plus the centers registered with each faction. */
    public static S2CMarkerData buildMarkers(ServerLevel level, ServerPlayer viewer) {
        String viewerId = viewerId(viewer);
        List<Marker> markers = new ArrayList<>();
        List<BlockPos> placed = new ArrayList<>();
        Map<BlockPos, String> claimCenters = VillageClaimIntegration.getAllCentersWithFactions(level);
        for (Map.Entry<BlockPos, String> e : claimCenters.entrySet()) {
            addMarker(level, viewer, viewerId, markers, placed, e.getKey(), e.getValue());
        }
        // Faction-registered centers merge after the claim registry; the shared
        // center dedup prevents duplicate dots.
        synchronized (VillageFactionManager.FACTION_LOCK) {
            for (VillageFaction f : VillageFactionManager.getAllFactions()) {
                for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                    addMarker(level, viewer, viewerId, markers, placed, c, f.id);
                }
            }
        }

        // Ongoing battles alongside the dots.
        List<Marker.BattleMarker> battles = buildBattleMarkers();

        // A village under active siege shows only the siege marker: its dot is
        // dropped from this snapshot while a siege stands on the same site.
        markers.removeIf(village -> battles.stream().anyMatch(b -> b.siege() && sameHorizontalCenter(village.center, b.site())));

        // Convoys, scouted centers, troop columns, scouts and field armies the viewer may see.
        return new S2CMarkerData(markers, battles, buildConvoyMarkers(viewer, viewerId), scoutedCenters(viewerId),
                buildColumnMarkers(viewer, viewerId), buildScoutMarkers(viewer, viewerId),
                buildArmyMarkers(viewer, viewerId));
    }

    // ---------------------------------------------------------------- FIELD ARMIES

    /** Snapshot every field army and its reinforcements visible to this viewer. */
    private static List<Marker.ArmyMarker> buildArmyMarkers(ServerPlayer viewer, String viewerId) {
        List<Marker.ArmyMarker> out = new ArrayList<>();
        if (viewer == null) return out;
        ServerLevel level = viewer.m_284548_().m_7654_().m_129783_();
        long now = level.m_46467_();
        for (FieldArmyData.Army a : FieldArmyData.get(level).armies) {
            byte relation = relationOf(viewerId, a.factionId);
            if (!maySeeMovement(viewer, viewerId, relation)) continue;
            BlockPos at = a.at(now);
            // Prefer the position of a loaded, living member over the interpolated one.
            for (UUID id : a.party.standing) {
                Entity body = level.m_8791_(id);
                if (body != null && body.m_6084_()) { at = body.m_20183_(); break; }
            }
            int incoming = a.reinforcements.stream().mapToInt(r -> r.party.size()).sum();
            out.add(new Marker.ArmyMarker(at, a.factionId, a.targetFactionId == null ? "" : a.targetFactionId,
                    a.origin, a.party.size(), incoming, a.party.provisions,
                    (int) Math.round(a.progress(now) * 100), relation,
                    a.state.name().toLowerCase(Locale.ROOT).replace('_', ' ')));
            for (FieldArmyData.Reinforcement r : a.reinforcements) {
                if (r.party.isEmpty()) continue;
                BlockPos reinforcementAt = reinforcementPos(level, a, r, now);
                out.add(new Marker.ArmyMarker(reinforcementAt, a.factionId,
                        a.targetFactionId == null ? "" : a.targetFactionId,
                        r.from, r.party.size(), 0, r.party.provisions,
                        (int) Math.round(r.progress(now) * 100), relation, "reinforcement"));
            }
        }
        return out;
    }

    private static BlockPos reinforcementPos(ServerLevel level, FieldArmyData.Army a,
                                              FieldArmyData.Reinforcement r, long now) {
        for (UUID id : r.party.standing) {
            Entity body = level.m_8791_(id);
            if (body != null && body.m_6084_()) return body.m_20183_();
        }
        BlockPos target = a.at(now);
        double p = r.progress(now);
        return new BlockPos(
                (int) Math.round(r.from.m_123341_() + (target.m_123341_() - r.from.m_123341_()) * p),
                (int) Math.round(r.from.m_123342_() + (target.m_123342_() - r.from.m_123342_()) * p),
                (int) Math.round(r.from.m_123343_() + (target.m_123343_() - r.from.m_123343_()) * p));
    }

    // -------------------------------------------------------------------------- SCOUT MISSIONS

    /** Snapshot every scout party visible to this viewer. */
    private static List<Marker.ScoutMarker> buildScoutMarkers(ServerPlayer viewer, String viewerId) {
        List<Marker.ScoutMarker> out = new ArrayList<>();
        if (viewer == null) return out;
        ServerLevel level = viewer.m_284548_().m_7654_().m_129783_();
        long now = level.m_46467_();
        for (ScoutMission m : IntelData.MISSIONS) {
            byte relation = relationOf(viewerId, m.observerFactionId);
            if (!maySeeMovement(viewer, viewerId, relation)) continue;
            BlockPos at = m.at(now);
            // Prefer the position of a loaded, living member over the interpolated one.
            for (UUID id : m.party.standing) {
                Entity body = level.m_8791_(id);
                if (body != null && body.m_6084_()) { at = body.m_20183_(); break; }
            }
            out.add(new Marker.ScoutMarker(at, m.observerFactionId, m.targetFactionId,
                    m.party.size(), m.party.provisions,
                    (int) Math.round(m.progress(now) * 100), relation,
                    m.state == ScoutMission.State.RETURNING));
        }
        return out;
    }

    // ---------------------------------------------------------------------- TROOP COLUMNS

    /**
     * A column's current position: live NPC position when a member is
     * loaded and alive, else the interpolated position along its route.
     */
    private static BlockPos columnPos(ServerLevel level, TroopColumnData.Column c, long now) {
        for (java.util.UUID id : c.party.standing) {
            net.minecraft.world.entity.Entity e = level.m_8791_(id);
            if (e != null && e.m_6084_()) return e.m_20183_();
        }
        return c.at(now);
    }

    /**
     * May this viewer see this faction's movements? Creative and spectator viewers
     * and viewers without a faction always; others when the config shows foreign
     * movements, or for their own and allied units.
     */
    private static boolean maySeeMovement(ServerPlayer viewer, String viewerId, byte relation) {
        if (viewer != null && (viewer.m_7500_() || viewer.m_5833_())) return true;
        if (viewerId == null || viewerId.isEmpty()) return true;
        try { if (com.example.villagerecruits.config.VRConfig.COMMON.MAP_SHOW_FOREIGN_CONVOYS.get()) return true; }
        catch (Throwable ignored) {}
        return relation == 0 || relation == 3;
    }

    /** Active troop columns the viewer may see. */
    private static List<Marker.ColumnMarker> buildColumnMarkers(ServerPlayer viewer, String viewerId) {
        List<Marker.ColumnMarker> out = new ArrayList<>();
        if (viewer == null || !(viewer.m_9236_() instanceof ServerLevel lvl)) return out;
        long now = lvl.m_46467_();
        for (TroopColumnData.Column c : TroopColumnData.get(lvl).columns) {
            if (c == null || c.factionID == null) continue;
            byte rel = relationOf(viewerId, c.factionID);
            if (!maySeeMovement(viewer, viewerId, rel)) continue;
            int men = c.party.paper.size() + c.party.standing.size();
            if (men <= 0) continue;
            out.add(new Marker.ColumnMarker(columnPos(lvl, c, now), c.factionID,
                    c.hostFactionID == null ? "" : c.hostFactionID, c.destination, men,
                    (int) Math.round(c.progress(now) * 100), rel,
                    (rel == 0 || rel == 3), c.isLoan()));
        }
        return out;
    }

    /** The village centers the viewer's faction has known intel on. */
    private static List<BlockPos> scoutedCenters(String viewerId) {
        if (viewerId == null) return new ArrayList<>();
        // Intel must be enabled and allowed to reveal claims.
        if (!com.example.villagerecruits.config.VRConfig.COMMON.INTEL_ENABLED.get())
            return new ArrayList<>();
        if (!com.example.villagerecruits.config.VRConfig.COMMON.INTEL_REVEALS_CLAIMS.get())
            return new ArrayList<>();
        List<BlockPos> out = new ArrayList<>();
        for (IntelRecord r : IntelData.allFor(viewerId).values())
            if (r != null && r.isKnown() && r.targetCenter != null) out.add(r.targetCenter);
        return out;
    }

    /**
     * Every ongoing battle as a map marker.
     */
    private static List<Marker.BattleMarker> buildBattleMarkers() {
        List<Marker.BattleMarker> out = new ArrayList<>();
        int glowBelow = com.example.villagerecruits.config.VRConfig.COMMON.BATTLE_GLOW_BELOW.get();
        for (com.example.villagerecruits.battles.Battle b : com.example.villagerecruits.battles.BattleData.ACTIVE) {
            if (b.isOver()) continue; // settled clashes leave the map
            out.add(new Marker.BattleMarker(b.site, b.attackerFactionId, b.defenderFactionId,
                    b.kind == com.example.villagerecruits.battles.BattleKind.BATTLEFIELD,
                    b.kind == com.example.villagerecruits.battles.BattleKind.SIEGE,
                    b.attackersAlive, b.defendersAlive,
                    b.attackerStart, b.defenderStart,
                    b.attackersRouted(glowBelow), b.defendersRouted(glowBelow),
                    // Armour near the site, within twice the tank deploy distance.
                    com.example.villagerecruits.tanks.TankManager.armourNear(b.site,
                            com.example.villagerecruits.config.VRConfig.COMMON.TANK_DEPLOY_DISTANCE.get()
                                    * 2.0)));
        }
        return out;
    }

    /** Same horizontal-footprint test the village-marker dedup uses. */
    private static boolean sameHorizontalCenter(BlockPos a, BlockPos b) {
        if (a == null || b == null) return false;
        long dx = (long) a.m_123341_() - b.m_123341_();
        long dz = (long) a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz < DEDUP_DIST_SQ;
    }

    /**
     * Build the convoy dots the viewer is allowed to see: nothing while convoys
     * are disabled; otherwise travelling convoys the viewer escorts or may see
     * per {@link #maySeeMovement}.
     */
    private static List<Marker.ConvoyMarker> buildConvoyMarkers(ServerPlayer viewer, String viewerId) {
        List<Marker.ConvoyMarker> out = new ArrayList<>();
        try { if (!com.example.villagerecruits.config.VRConfig.COMMON.CONVOY_ENABLED.get()) return out; }
        catch (Throwable ignored) { return out; }
        UUID vid = viewer != null ? viewer.m_20148_() : null;
        for (com.example.villagerecruits.convoy.Convoy c : com.example.villagerecruits.convoy.ConvoyData.ACTIVE) {
            if (!c.travelling()) continue; // settled/returned caravans leave the map
            byte rel = relationOf(viewerId, c.ownerFactionId);
            boolean owned = (rel == 0 || rel == 3);
            boolean escorted = vid != null && vid.equals(c.escortPlayer);
            // Escorted caravans stay visible regardless of the movement rule.
            if (!escorted && !maySeeMovement(viewer, viewerId, rel)) continue;
            out.add(new Marker.ConvoyMarker(c.pos, c.ownerFactionId, c.destFactionId, c.destination,
                    com.example.villagerecruits.convoy.ConvoyCargo.describe(c.cargo),
                    guardsOf(c), (int) Math.round(c.progress() * 100), rel, owned, escorted, c.air,
                    fuelPctFor(viewer, viewerId, c)));
        }
        return out;
    }

    /**
     * Fuel of an air convoy as 0..100: the reserve's blocks against the configured
     * fuel stack. Shown to the owning faction, viewers without a faction and
     * service station owners; -1 otherwise, for non-air convoys, when fuel is off,
     * or when no reserve or vehicle is found.
     */
    private static int fuelPctFor(ServerPlayer viewer, String viewerId,
                                  com.example.villagerecruits.convoy.Convoy c) {
        if (!c.air || viewer == null) return -1;
        try {
            boolean own = viewerId != null && viewerId.equals(c.ownerFactionId);
            boolean factionless = viewerId == null || viewerId.isEmpty();
            // Owning a service station also grants sight of the fuel.
            boolean stationOwner = !com.example.villagerecruits.sky.service.ServiceStations
                    .ownedBy(viewer.m_20148_()).isEmpty();
            if (!own && !factionless && !stationOwner) return -1;
            int stack = com.example.villagerecruits.config.VRConfig.COMMON
                    .SKY_AIR_CONVOY_FUEL_STACK.get();
            if (stack <= 0) return -1;
            int have = com.example.villagerecruits.sky.service.ServiceRouting
                    .reserveBlocks(viewer.m_284548_(), c);
            // An empty reserve still reads 0 while the vehicle exists.
            if (have <= 0 && com.example.villagerecruits.sky.AirConvoy
                    .vehicleOf(viewer.m_284548_(), c) == null) return -1;
            return Math.max(0, Math.min(100,
                    (int) Math.round(have * 100.0 / stack)));
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Guards shown for a convoy: standing escorts for air convoys, otherwise the
     * escort size, zero when the escort was raised but none remain, else the
     * owner's default guard count.
     */
    private static int guardsOf(com.example.villagerecruits.convoy.Convoy c) {
        if (c.air) return c.escort.standing.size();
        if (!c.escort.isEmpty()) return c.escort.size();
        if (c.escort.raised > 0) return 0;
        try {
            VillageFaction owner = VillageFactionManager.getFaction(c.ownerFactionId);
            if (owner == null) return 0;
            return com.example.villagerecruits.convoy.ConvoyParty.guardCount(null, owner);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static void addMarker(ServerLevel level, ServerPlayer viewer, String viewerId,
                                   List<Marker> out, List<BlockPos> placed, BlockPos center, String factionId) {
        if (center == null || factionId == null) return;
        // A rebel faction only gets a dot where the claim at this exact center still names it.
        if (factionId.startsWith("village_rebel_")
                && !factionId.equals(VillageClaimIntegration.getFactionIdAtClaimCenter(level, center))) return;
        // Dedup by horizontal center: one dot per village, regardless of the Y the
        // center point was originally recorded at.
        for (BlockPos p : placed) {
            long dx = p.m_123341_() - center.m_123341_();
            long dz = p.m_123343_() - center.m_123343_();
            if (dx * dx + dz * dz < DEDUP_DIST_SQ) return;
        }
        // Fog of war: a village the viewer never saw stays hidden; a stale sighting
        // shows the last-seen faction, count and capital flag with its age.
        String shownFaction = factionId;
        boolean stale = false;
        int secondsAgo = 0;
        if (com.example.villagerecruits.fog.FogAccess.enabled() && viewer != null
                && !com.example.villagerecruits.fog.FogAccess.alwaysVisible(viewerId, factionId)) {
            long key = VillageFaction.centerKey(center);
            VillageSighting seen = com.example.villagerecruits.fog.FogData.sighting(viewer.m_20148_(), key);
            if (seen == null && com.example.villagerecruits.fog.FogData.isGrandfathered(key)) {
                // Grandfathered village: record a sighting of its current state now.
                com.example.villagerecruits.fog.FogData.see(level, viewer.m_20148_(), key, center,
                        factionId, countRecruitsAtCenter(level, factionId, center), isCapital(factionId, center));
                seen = com.example.villagerecruits.fog.FogData.sighting(viewer.m_20148_(), key);
            }
            if (seen == null) return; // unexplored -> stays hidden
            if (!com.example.villagerecruits.fog.FogAccess.isFresh(level, seen)) {
                // Stale: show the last-seen facts and their age.
                shownFaction = seen.factionId;
                int count = seen.recruitCount;
                boolean capital = seen.capital;
                stale = true;
                secondsAgo = (int) Math.max(0, (level.m_46467_() - seen.lastSeen) / 20L);
                out.add(new Marker(center, shownFaction, count, 0,
                        relationOf(viewerId, shownFaction), capital, true, secondsAgo));
                placed.add(center);
                return;
            }
        }
        int count = countRecruitsAtCenter(level, factionId, center);
        boolean capital = isCapital(factionId, center);
        // Only the viewer's own villages carry a sendable field-army quota.
        int armySendable = 0;
        if (factionId.equals(viewerId)) {
            VillageFaction faction = VillageFactionManager.getFaction(factionId);
            if (faction != null) armySendable = FieldArmyManager.sendable(level, faction, center);
        }
        out.add(new Marker(center, shownFaction, count, armySendable,
                relationOf(viewerId, shownFaction), capital, false, 0));
        placed.add(center);
    }

    /**
     * Relation code from the viewer's perspective: 0 own, 1 enemy, 2 neutral
     * (also when either id is missing), 3 ally.
     */
    private static byte relationOf(String viewerId, String factionId) {
        if (viewerId == null || factionId == null) return 2;
        if (factionId.equals(viewerId)) return 0;
        RecruitsDiplomacyManager.DiplomacyStatus rel =
                FactionEvents.recruitsDiplomacyManager.getRelation(viewerId, factionId);
        if (rel == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) return 1;
        if (rel == RecruitsDiplomacyManager.DiplomacyStatus.ALLY) return 3;
        return 2;
    }

    private VRQueries() {}

    /**
     * True if the given center lies within the dedup distance of the faction's
     * recorded capital center.
     */
    public static boolean isCapital(String factionId, BlockPos center) {
        VillageFaction f = VillageFactionManager.getFaction(factionId);
        if (f == null || f.center == null || center == null) return false;
        long dx = f.center.m_123341_() - center.m_123341_();
        long dz = f.center.m_123343_() - center.m_123343_();
        return dx * dx + dz * dz < DEDUP_DIST_SQ;
    }
}
