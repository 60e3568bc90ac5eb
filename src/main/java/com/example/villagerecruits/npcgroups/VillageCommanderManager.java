/*
 * Keeps a roster of officer NPCs (commanders) for every village centre of every faction, and
 * drives them as patrol leaders of the village's soldiers. tick(level) is the entry point. For
 * each loaded centre it finds the village NPC group and decides which centre owns it. It works out
 * how many commanders the village warrants from its built plots, its soldier count and the config.
 * It then reconciles the persisted slot records in CommanderSaveData by trimming, padding,
 * adopting, respawning or promoting the group leader. Next it splits the soldiers among the live
 * slots. Finally it configures each commander's route, gear, army and combat response.
 * MANAGED_GROUPS, ARMY_MEMBERS and HOOKED are static in-memory state shared across all levels and
 * centres. clearStatic empties them, and diagnose recomputes the same figures as readable text.
 */
package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.CommanderSaveData;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.data.VillageGroupSaveData;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.workers.VillageWorkerClaim;
import com.example.villagerecruits.tanks.FactoryGuards;
import com.example.villagerecruits.util.OnCampaign;
import com.mojang.logging.LogUtils;
import com.talhanation.recruits.entities.AbstractLeaderEntity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.CommanderEntity;
import com.talhanation.recruits.entities.ICompanion;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.recruits.util.NPCArmy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.armortrim.TrimMaterial;
import net.minecraft.world.item.armortrim.TrimMaterials;
import net.minecraft.world.item.armortrim.TrimPattern;
import net.minecraft.world.item.armortrim.TrimPatterns;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class VillageCommanderManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Half-width of the box around a centre that findAdoptable and cullOrphans search for stray
     * commanders carrying that centre's claim.
     */
    private static final double ADOPT_RADIUS = 48.0;
    /**
     * How long ensureOne keeps a slot whose commander's last known position is in an unloaded area
     * before clearing it for a respawn; diagnose prints the same 6000-tick figure.
     */
    private static final long UNLOADED_GIVEUP_TICKS = 6000L;

    /**
     * TAG_COMMANDER marks entities run by this manager: collectSoldiers skips recruits carrying
     * it, and isCommander, cullOrphans and findAdoptable test it. TAG_CENTER_KEY records which
     * centre the commander belongs to and is checked through VillageWorkerClaim.
     */
    private static final String TAG_COMMANDER   = "VR_Commander";
    private static final String TAG_CENTER_KEY  = "VR_CommanderCenter";

    private VillageCommanderManager() {}

    /**
     * Group ids that had at least one live commander after the latest enabled tick; cleared and
     * refilled on every enabled run, queried through managesGroup.
     */
    private static final Set<String> MANAGED_GROUPS = new HashSet<>();

    /**
     * UUIDs of recruits currently placed in some commander's army. configureCommander refills it,
     * the enabled tick clears it first, and unhookArmy and releaseFromCommander remove single
     * entries.
     */
    private static final Set<UUID> ARMY_MEMBERS = new HashSet<>();

    /**
     * Commander UUID to the recruit UUIDs already passed to assignToLeaderCompanion, so each
     * recruit is hooked once rather than on every run. Unlike the two sets above, it is not
     * cleared at the start of an enabled tick; entries are pruned when the commander can no longer
     * be found.
     */
    private static final Map<UUID, Set<UUID>> HOOKED = new HashMap<>();

    /**
     * Horizontal half-width of the enemy scan box in assistCombat; the vertical half-height there
     * is 16.
     */
    private static final double COMMANDER_ENGAGE_RADIUS = 48.0;

    /**
     * Period of upkeepDue in 20-tick runs: each commander gets its heavier gear and route work
     * once every five runs.
     */
    private static final long UPKEEP_RUNS = 5L;

    /**
     * Read from config on every call, so toggling it takes effect on the next tick without a
     * restart.
     */
    public static boolean enabled() { return VRConfig.COMMON.COMMANDERS_ENABLED.get(); }

    public static boolean managesGroup(String groupID) {
        return groupID != null && MANAGED_GROUPS.contains(groupID);
    }

    /**
     * Tests the TAG_COMMANDER persistent flag, so it is true for both spawned and promoted
     * commanders and false for null.
     */
    public static boolean isCommander(Entity e) {
        return e != null && e.getPersistentData().m_128471_(TAG_COMMANDER);
    }

    public static boolean isCommanderArmy(UUID uuid) {
        return uuid != null && ARMY_MEMBERS.contains(uuid);
    }

    /**
     * Detaches one recruit from every commander in three steps. It first clears the recruit from
     * HOOKED entries and their live commanders' armies. It then clears it from any commander army
     * within 96 blocks that still lists it. Last, it strips the slot tags and resets protect,
     * follow, move and hold state. After this the recruit listens again, and it has no stored
     * slot, so assignSoldiers treats it as overflow if it is regrouped.
     */
    public static void releaseFromCommander(ServerLevel level, AbstractRecruitEntity r) {
        if (level == null || r == null) return;
        UUID id = r.m_20148_();
        ARMY_MEMBERS.remove(id);

        // Only the inner sets are modified while iterating, so walking HOOKED's entry set here
        // does not disturb the map itself; the army is re-initialised only when the recruit was
        // actually in that commander's set.
        for (Map.Entry<UUID, Set<UUID>> e : HOOKED.entrySet()) {
            if (!e.getValue().remove(id)) continue;
            Entity ce = level.m_8791_(e.getKey());
            if (ce instanceof CommanderEntity c && c.army != null) {
                c.army.getAllUnits().remove(r);
                c.army.initRecruits(false);
            }
        }

        // Catches armies that still hold the recruit without a matching HOOKED entry, for instance
        // after HOOKED was cleared; the search box is the recruit's bounding box grown by 96 in
        // every direction.
        for (CommanderEntity c : level.m_45976_(CommanderEntity.class,
                r.m_20191_().m_82400_(96.0))) {
            if (c.army != null && c.army.getAllUnits().remove(r)) {
                c.army.initRecruits(false);
            }
        }

        // Removing both slot tags matters: otherwise a later assignSoldiers run would restore the
        // recruit to its old index.
        CompoundTag pd = r.getPersistentData();
        pd.m_128473_("VR_CmdCenter");
        pd.m_128473_("VR_CmdIndex");
        r.setShouldProtect(false);
        r.setProtectUUID(Optional.empty());
        r.setShouldFollow(false);
        r.setIsFollowing(false);
        r.setShouldMovePos(false);
        r.reachedMovePos = false;
        r.setShouldHoldPos(false);
        r.clearHoldPos();
        r.setFollowState(0);
        r.setListen(true);
    }

    /**
     * Two modes. When commanders are disabled it stands down every live recorded commander once
     * and empties the in-memory state. When enabled it rebuilds MANAGED_GROUPS and ARMY_MEMBERS by
     * running ensureCommandersFor on each loaded centre of each faction, then drops HOOKED entries
     * for commanders it can no longer find.
     */
    public static void tick(ServerLevel level) {
        if (!enabled()) {
            // The return value is unused; the call is made before BY_CENTER is read, in both
            // branches.
            CommanderSaveData.get(level);
            // The teardown runs only while something is left to tear down; once the static sets
            // are empty it still repeats as long as BY_CENTER holds records. Each live commander
            // loses its army, its enemy army and its target, and it stops patrolling if it was not
            // already stopped.
            if (!CommanderSaveData.BY_CENTER.isEmpty()
                    || !MANAGED_GROUPS.isEmpty() || !ARMY_MEMBERS.isEmpty()) {
                for (List<CommanderSaveData.Rec> recs : CommanderSaveData.BY_CENTER.values()) {
                    for (CommanderSaveData.Rec r : recs) {
                        CommanderEntity c = liveByUuid(level, r.uuid);
                        if (c == null) continue;
                        unhookArmy(level, c);
                        c.army = null;
                        c.enemyArmy = null;
                        c.m_6710_(null);
                        if (c.getPatrollingState() != AbstractLeaderEntity.State.STOPPED.getIndex())
                            c.setPatrolState(AbstractLeaderEntity.State.STOPPED);
                    }
                }
                // The persisted records in BY_CENTER are left untouched, so re-enabling resumes
                // with the same slots and UUIDs.
                MANAGED_GROUPS.clear();
                ARMY_MEMBERS.clear();
                HOOKED.clear();
            }
            return;
        }

        CommanderSaveData.get(level);
        // Both sets are rebuilt from scratch by the ensureCommandersFor calls below, so a recruit
        // or group not touched this run drops out.
        MANAGED_GROUPS.clear();
        ARMY_MEMBERS.clear();
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction == null || faction.id == null) continue;
            for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(faction)) {
                // Centres whose position is not loaded in this level are skipped entirely;
                // diagnose reports these as OFFLINE.
                if (center == null || !level.m_143340_(center)) continue;
                ensureCommandersFor(level, faction, center);
            }
        }

        // A commander that has died or whose chunk unloaded is no longer found by UUID, so its
        // hook list is dropped. Its recruits are hooked afresh when it is configured again.
        HOOKED.keySet().removeIf(cmd -> level.m_8791_(cmd) == null);
    }

    /**
     * Returns colour-coded status lines for one centre without changing the roster. It recomputes
     * the inputs ensureCommandersFor uses: plan roads, leaf routes, group ownership, leader kind,
     * combatants and desired count. It then lists each slot record as live, dead or missing,
     * unloaded, or empty. It returns early with a reason at the same points where
     * ensureCommandersFor would stop.
     */
    public static List<String> diagnose(ServerLevel level,
                                        VillageFaction faction,
                                        BlockPos center) {
        List<String> out = new ArrayList<>();
        if (level == null || faction == null || center == null) { out.add("§cnull arg"); return out; }
        long centerKey = VillageFaction.centerKey(center);
        boolean online = level.m_143340_(center);
        out.add("§e" + faction.id + " §7@ " + center.m_123341_() + "," + center.m_123342_() + ","
                + center.m_123343_() + (online ? " §aONLINE" : " §cOFFLINE §7(manager skips offline centers)"));
        out.add("§7 cfg: enabled=" + enabled()
                + " promoteLeader=" + VRConfig.COMMON.COMMANDER_PROMOTE_LEADER.get()
                + " minEach=" + VRConfig.COMMON.COMMANDER_MIN_SOLDIERS_EACH.get()
                + " maxPer=" + VRConfig.COMMON.COMMANDER_MAX_PER_VILLAGE.get());

        // With no city plan the text reports a fallback to four arms of the founding road cross;
        // the road counts below are only computed when a plan exists.
        com.example.villagerecruits.structures.cityplan.CityPlan plan =
                com.example.villagerecruits.structures.cityplan.CityPlanManager.getByCenter(center);
        if (plan == null) {
            out.add("§6 plan: NULL  → falling back to the founding road cross (4 arms)");
        } else {
            int total = plan.roads.size(), built = 0, primary = 0, builtPrimary = 0;
            for (com.example.villagerecruits.structures.cityplan.RoadSegment s : plan.roads) {
                if (s == null) continue;
                if (s.built) built++;
                if (s.primary) { primary++; if (s.built) builtPrimary++; }
            }
            out.add((built == 0 ? "§c" : "§7") + " plan: roads=" + total + " built=" + built
                    + " primary=" + primary + " builtPrimary=" + builtPrimary
                    + " target=" + plan.targetPlotCount);
        }
        // An empty route list is flagged in red; the message notes that no road means nothing to
        // patrol and a roster capped at 1.
        int leaf = VillagePatrolRoads.leafRoutes(level, center).size();
        out.add((leaf == 0 ? "§c" : "§a") + " leafRoutes=" + leaf
                + (leaf == 0 ? "  (EMPTY → no road to patrol + roster capped at 1)" : ""));

        VillageNPCGroupManager.NPCGroup group =
                VillageNPCGroupManager.findVillageGroupNear(level, faction.id, center, 64.0);
        if (group == null || group.groupID == null) {
            out.add("§c group: NOT FOUND within 64 → ensureCommandersFor returns early (no commanders)");
            return out;
        }
        // Mirrors the ownership check in ensureCommandersFor: if the group's nearest centre is a
        // different one, this centre cedes it and the report stops.
        BlockPos ownerC = groupOwnerCenter(faction, group);
        if (ownerC != null && VillageFaction.centerKey(ownerC) != centerKey) {
            out.add("§6 group is COMMANDED BY " + ownerC.m_123341_() + "," + ownerC.m_123342_() + ","
                    + ownerC.m_123343_() + " §7(nearest centre to its patrolCenter " + group.patrolCenter + ")");
            out.add("§7 → this centre cedes: one garrison gets ONE officer corps, not two");
            return out;
        }
        // The leader is shown as absent, unloaded (UUID set but entity not found), already a
        // commander, or a plain recruit with its entity type id.
        Entity le = group.leader == null ? null : level.m_8791_(group.leader);
        String leaderKind = group.leader == null ? "§cNONE"
                : le == null ? "§eUNLOADED"
                : le instanceof CommanderEntity ? "§aCommander" : "§erecruit(" + EntityType.m_20613_(le.m_6095_()) + ")";
        out.add("§7 group=" + group.groupID + " members=" + group.members.size()
                + " leader=" + leaderKind);

        List<AbstractRecruitEntity> soldiers = collectSoldiers(level, group);
        List<CommanderSaveData.Rec> recs = CommanderSaveData.records(centerKey);
        boolean promoteLeader = VRConfig.COMMON.COMMANDER_PROMOTE_LEADER.get();
        int minEach = VRConfig.COMMON.COMMANDER_MIN_SOLDIERS_EACH.get();
        int maxPer  = VRConfig.COMMON.COMMANDER_MAX_PER_VILLAGE.get();
        // True only when promotion is on, slot 0's record holds the group leader's UUID, and that
        // UUID resolves to a live commander; this same test feeds the combatant count.
        boolean leaderCmdLive = promoteLeader && !recs.isEmpty()
                && recs.get(0).uuid != null && recs.get(0).uuid.equals(group.leader)
                && liveByUuid(level, recs.get(0).uuid) != null;
        // Troops away at a battle still count as combatants, so a village fighting elsewhere keeps
        // its officer count.
        int awayAtBattle = com.example.villagerecruits.battles.BattleData.troopsAwayFrom(faction.id, center);
        int combatants = soldiers.size() + (leaderCmdLive ? 1 : 0) + awayAtBattle;
        int wantBySize    = sizeTarget(center);
        // With minEach 4 and 9 combatants this gives 9 / 4 = 2 commanders by soldier count; the
        // max with 1 guards against a zero config value.
        int wantBySoldiers = combatants / Math.max(1, minEach);
        int desired = desiredCommanders(wantBySize, maxPer, wantBySoldiers, combatants);
        // A promoted leader or any loaded soldier guarantees at least one slot when promotion is
        // on, even if the size and soldier formulas give 0.
        if (promoteLeader && desired < 1 && (leaderCmdLive || !soldiers.isEmpty())) desired = 1;
        out.add("§7 soldiers(loaded)=" + soldiers.size()
                + (awayAtBattle > 0 ? " away@battle=" + awayAtBattle : "")
                + " combatants=" + combatants
                + " → §fdesired=" + desired + "§7  [size=" + wantBySize + " roads=" + leaf
                + " soldiers=" + wantBySoldiers + " maxPer=" + maxPer + "]");
        out.add("§7 records=" + recs.size());
        for (CommanderSaveData.Rec r : recs) {
            CommanderEntity c = liveByUuid(level, r.uuid);
            String line = "§7   [" + r.index + "] uuid="
                    + (r.uuid == null ? "null" : r.uuid.toString().substring(0, 8));
            if (c != null) {
                line += " §aLIVE state=" + stateName(c.getPatrollingState())
                        + " wps=" + c.WAYPOINTS.size();
            } else if (r.uuid != null) {
                // A lastPos of 0 means no position was ever recorded, which is reported as dead or
                // missing rather than unloaded; the elapsed time is clamped at 0 if unloadedSince
                // lies in the future.
                boolean loadedCell = r.lastPos != 0L
                        && level.m_46749_(BlockPos.m_122022_(r.lastPos));
                line += loadedCell ? " §cdead/missing"
                        : " §7unloaded" + (r.unloadedSince == 0L ? ""
                            : " for " + Math.max(0L, level.m_46467_() - r.unloadedSince) + "t (give up at 6000t)");
            } else {
                line += " §7(empty slot → will spawn)";
            }
            out.add(line);
        }
        return out;
    }

    /**
     * Any throwable from fromIndex, such as an index with no matching state, is shown as "?"
     * followed by the raw byte instead of failing the whole report.
     */
    private static String stateName(byte idx) {
        try { return AbstractLeaderEntity.State.fromIndex(idx).name(); }
        catch (Throwable t) { return "?" + idx; }
    }

    /**
     * Combines the three limits. Worked example with a config minimum of 1: wantBySize 3, maxPer
     * 4, wantBySoldiers 5 and combatants 12 give sizeCap 3, floor 1, then max(1, min(3, 5)) = 3,
     * clamped to min(3, min(3, 12)) = 3. With combatants 2 and wantBySoldiers 0 the floor lifts it
     * to 1. With combatants 0 the result is 0. The final clamp keeps the count from exceeding the
     * size cap or the number of combatants, and from going negative.
     */
    private static int desiredCommanders(int wantBySize, int maxPer,
                                         int wantBySoldiers, int combatants) {
        int sizeCap = Math.min(wantBySize, maxPer);
        int floor = Math.min(VRConfig.COMMON.COMMANDER_MIN_PER_VILLAGE.get(), combatants);
        int desired = Math.max(floor, Math.min(sizeCap, wantBySoldiers));
        return Math.max(0, Math.min(desired, Math.min(sizeCap, combatants)));
    }

    /**
     * Scales linearly from the configured minimum to the maximum by the share of built plots.
     * Example: min 1, max 4, full 20 and 10 built plots give 1 + round(3 * 0.5) = 1 + 2 = 3. A
     * null centre, a missing plan or zero built plots yield the minimum, and max is raised to min
     * if configured below it.
     */
    private static int sizeTarget(BlockPos center) {
        int min = VRConfig.COMMON.COMMANDER_MIN_PER_VILLAGE.get();
        int max = Math.max(min, VRConfig.COMMON.COMMANDER_MAX_PER_VILLAGE.get());
        if (center == null) return min;
        CityPlan plan = CityPlanManager.getByCenter(center);
        if (plan == null) return min;
        int built = 0;
        for (com.example.villagerecruits.structures.cityplan.Plot p : plan.plots)
            if (p != null && p.built) built++;
        // Clamping to at least 1 keeps the division below from dividing by zero when the config
        // value is 0.
        int full = Math.max(1, VRConfig.COMMON.COMMANDER_FULL_SIZE_PLOTS.get());
        if (built >= full) return max;
        return min + (int) Math.round((max - min) * ((double) built / (double) full));
    }

    /**
     * Wraps the slot index over the available routes, so surplus commanders share roads: with 3
     * routes, slot 4 gets route 1. It returns null for no routes or a negative index.
     */
    private static List<BlockPos> routeFor(List<List<BlockPos>> routes, int index) {
        if (routes == null || routes.isEmpty() || index < 0) return null;
        return routes.get(index % routes.size());
    }

    /**
     * Reconciles one centre's roster in a fixed order. It finds the group and, if another centre
     * owns it, cedes. It prunes misplaced members and collects soldiers and routes. It computes
     * desired, then trims, pads and renumbers the records. It promotes the leader if configured,
     * splits soldiers among live slots and configures or spawns each slot. Finally it registers
     * the group if any commander is live and culls orphans. The leader is promoted before the
     * split so the old leader recruit is no longer counted as a soldier.
     */
    private static void ensureCommandersFor(ServerLevel level,
                                            VillageFaction faction,
                                            BlockPos center) {
        long centerKey = VillageFaction.centerKey(center);
        VillageNPCGroupManager.NPCGroup group =
                VillageNPCGroupManager.findVillageGroupNear(level, faction.id, center, 64.0);
        // Without a group within 64 blocks of the centre there is nothing to command, and existing
        // records are left as they are.
        if (group == null || group.groupID == null) return;

        BlockPos owner = groupOwnerCenter(faction, group);
        // Another centre of the same faction is nearer to the group's patrol centre, so only that
        // centre keeps commanders for this garrison; this one drops its records.
        if (owner != null && VillageFaction.centerKey(owner) != centerKey) {
            cedeGroup(level, faction, center, centerKey, group);
            return;
        }

        // Pruning happens before soldiers are collected, so pruned members are not counted or
        // assigned this run.
        VillageNPCGroupManager.pruneMislocatedMembers(level, group);

        List<AbstractRecruitEntity> soldiers = collectSoldiers(level, group);
        List<List<BlockPos>> routes = VillagePatrolRoads.leafRoutes(level, center);

        int minEach = VRConfig.COMMON.COMMANDER_MIN_SOLDIERS_EACH.get();
        int maxPer  = VRConfig.COMMON.COMMANDER_MAX_PER_VILLAGE.get();
        boolean promoteLeader = VRConfig.COMMON.COMMANDER_PROMOTE_LEADER.get();

        List<CommanderSaveData.Rec> recs = CommanderSaveData.records(centerKey);
        boolean leaderCmdLive = promoteLeader && !recs.isEmpty()
                && recs.get(0).uuid != null && recs.get(0).uuid.equals(group.leader)
                && liveByUuid(level, recs.get(0).uuid) != null;
        // Slot 0 holds the leader's UUID but the entity is not found, most likely because its
        // chunk is unloaded. This keeps desired at 1 below, so the leader's record is not
        // discarded while it is merely out of reach.
        boolean leaderMaybeUnloaded = promoteLeader && !recs.isEmpty()
                && recs.get(0).uuid != null && recs.get(0).uuid.equals(group.leader)
                && level.m_8791_(recs.get(0).uuid) == null;
        int awayAtBattle = com.example.villagerecruits.battles.BattleData.troopsAwayFrom(faction.id, center);
        // The live promoted leader counts as one combatant itself, in addition to the loaded
        // soldiers and the troops away at battle.
        int combatants = soldiers.size() + (leaderCmdLive ? 1 : 0) + awayAtBattle;
        int wantBySize    = sizeTarget(center);
        int wantBySoldiers = combatants / Math.max(1, minEach);
        int desired = desiredCommanders(wantBySize, maxPer, wantBySoldiers, combatants);
        if (promoteLeader && desired < 1
                && (leaderCmdLive || leaderMaybeUnloaded || !soldiers.isEmpty())) desired = 1;

        // With no commanders wanted, every record's live commander is discarded and unhooked, and
        // the centre's list is emptied in place.
        if (desired < 1) {
            if (!recs.isEmpty()) {
                for (CommanderSaveData.Rec r : recs) discardIfLive(level, r);
                recs.clear();
                CommanderSaveData.markDirty(level);
            }
            return;
        }

        // Removing from the end keeps the lowest indices, including slot 0 and the promoted
        // leader, when the village shrinks.
        if (recs.size() > desired) {
            for (int i = recs.size() - 1; i >= desired; i--) {
                discardIfLive(level, recs.get(i));
                recs.remove(i);
            }
            CommanderSaveData.markDirty(level);
        }

        // New records start with no UUID and deadSince 0; ensureOne treats that as a fresh slot
        // and spawns at once unless the village is under attack.
        while (recs.size() < desired) {
            recs.add(new CommanderSaveData.Rec(null, recs.size(), 0L));
            CommanderSaveData.markDirty(level);
        }

        // After trimming and padding, index always equals list position; routeFor, liveSlots and
        // the soldier map all key on this index.
        for (int i = 0; i < recs.size(); i++) recs.get(i).index = i;

        // When promotion is on, this may replace the leader recruit with a commander and remove
        // the old recruit from the group. That is why soldiers are collected again for assignment
        // instead of reusing the earlier list.
        CommanderEntity leaderCmd0 = promoteLeader ? ensureLeaderCommander(level, faction, group, center) : null;
        // Slot 0 takes the leader's weighted share in computeTargets only if it has a body, either
        // because promotion is off or because the leader commander exists.
        boolean slot0Active = !promoteLeader || leaderCmd0 != null;
        List<AbstractRecruitEntity> assignable = promoteLeader ? collectSoldiers(level, group) : soldiers;
        // Marks the slots whose commander is live right now; assignSoldiers gives soldiers only to
        // these, so dead or not-yet-spawned slots receive nobody this run.
        boolean[] liveSlots = new boolean[Math.max(0, desired)];
        for (CommanderSaveData.Rec rec : recs)
            if (rec.index >= 0 && rec.index < liveSlots.length && liveByUuid(level, rec.uuid) != null)
                liveSlots[rec.index] = true;
        Map<Integer, List<AbstractRecruitEntity>> byCmd =
                assignSoldiers(assignable, routes, desired, center, centerKey, slot0Active, liveSlots);

        // Slot 0 under promotion is driven through the group leader; every other slot adopts,
        // waits or spawns through ensureOne. Each slot gets an empty army when no soldiers were
        // assigned to it.
        for (CommanderSaveData.Rec rec : recs) {
            List<BlockPos> route = routeFor(routes, rec.index);
            List<AbstractRecruitEntity> army = byCmd.getOrDefault(rec.index, new ArrayList<>());
            if (rec.index == 0 && promoteLeader) {
                handleLeaderCommander(level, faction, center, centerKey, group, rec, route, army);
            } else {
                ensureOne(level, faction, center, centerKey, rec, route, army);
            }
        }

        boolean anyLive = false;
        for (CommanderSaveData.Rec rec : recs) {
            if (liveByUuid(level, rec.uuid) != null) { anyLive = true; break; }
        }
        // Only groups with at least one live commander are reported through managesGroup; slots
        // still waiting to respawn do not count.
        if (anyLive) MANAGED_GROUPS.add(group.groupID);

        cullOrphans(level, center, centerKey, faction, group);
    }

    /**
     * Discards commanders near this centre that look like its own but appear in no record. They
     * must be alive and flagged, have the fake owner, carry this centre's claim and be on the
     * faction team if one exists. The group leader is spared because a ceding centre drops its
     * record while the owning centre may still use that body. Each culled commander's army is
     * unhooked before it is removed.
     */
    private static void cullOrphans(ServerLevel level, BlockPos center,
                                    long centerKey, VillageFaction faction,
                                    VillageNPCGroupManager.NPCGroup group) {
        // Runs only once every 10 seconds, staggered per centre.
        if (((level.m_46467_() / 20L) + centerKey) % 10L != 0) return;
        // The box is the centre block grown by ADOPT_RADIUS in every direction, the same box
        // findAdoptable searches.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(center).m_82400_(ADOPT_RADIUS);
        net.minecraft.world.scores.PlayerTeam team = level.m_6188_().m_83489_(faction.id);
        for (CommanderEntity c : level.m_45976_(CommanderEntity.class, box)) {
            if (!c.m_6084_() || c.m_213877_()) continue;
            if (!c.getPersistentData().m_128471_(TAG_COMMANDER)) continue;
            if (!VillageFactionManager.FAKE_OWNER.equals(c.getOwnerUUID())) continue;
            if (!VillageWorkerClaim.isClaimed(c, TAG_CENTER_KEY)) continue;
            if (!VillageWorkerClaim.belongsTo(c, center, TAG_CENTER_KEY)) continue;
            if (team != null && c.m_5647_() != team) continue;
            if (isRegistered(level, c.m_20148_())) continue;
            if (group != null && c.m_20148_().equals(group.leader)) continue;
            HOOKED.remove(c.m_20148_());
            unhookArmy(level, c);
            c.m_146870_();
        }
    }

    /**
     * Fills slot 0 with the group leader as a commander, promoting it if needed. If there is no
     * usable leader body, the slot is kept while the leader is only unloaded and cleared
     * otherwise. If another centre's record already holds that body, slot 0 here is cleared so two
     * centres never configure one commander. Otherwise the record takes the leader's UUID, its
     * timers reset, and the commander is configured as a leader body.
     */
    private static void handleLeaderCommander(ServerLevel level, VillageFaction faction,
                                              BlockPos center, long centerKey,
                                              VillageNPCGroupManager.NPCGroup group,
                                              CommanderSaveData.Rec rec,
                                              List<BlockPos> route,
                                              List<AbstractRecruitEntity> army) {
        CommanderEntity leaderCmd = ensureLeaderCommander(level, faction, group, center);
        if (leaderCmd == null) {
            // Keep the record while the leader is merely unloaded.
            if (group.leader != null && level.m_8791_(group.leader) == null) return;
            // The leader is gone or not eligible for promotion, such as attacking or elite, so the
            // slot is emptied.
            rec.uuid = null;
            return;
        }
        if (isRegisteredElsewhere(leaderCmd.m_20148_(), centerKey)) {
            if (rec.uuid != null) { rec.uuid = null; CommanderSaveData.markDirty(level); }
            return;
        }
        if (!leaderCmd.m_20148_().equals(rec.uuid)) {
            rec.uuid = leaderCmd.m_20148_();
            CommanderSaveData.markDirty(level);
        }
        rec.deadSince = 0L;
        rec.unloadedSince = 0L;
        // Passing true keeps the leader's own name and weapon: configureCommander then only trims
        // armour instead of renaming and re-arming.
        configureCommander(level, leaderCmd, faction, center, centerKey, rec, route, army, true);
    }

    /**
     * Picks which of the faction's centres commands a group: the one horizontally nearest to the
     * group's patrol centre, with ties going to the smaller centre key so every centre reaches the
     * same answer. Example: centres at x=0 and x=100 and a patrol centre at x=40 give 1600 against
     * 3600, so x=0 owns it. It returns null when the group has no patrol centre.
     */
    private static BlockPos groupOwnerCenter(VillageFaction faction,
                                             VillageNPCGroupManager.NPCGroup group) {
        if (faction == null || group == null || group.patrolCenter == null) return null;
        BlockPos anchor = group.patrolCenter;
        BlockPos best = null;
        long bestDist = Long.MAX_VALUE;
        long bestKey = 0L;
        for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (c == null) continue;
            long dx = c.m_123341_() - anchor.m_123341_();
            long dz = c.m_123343_() - anchor.m_123343_();
            // The squares are multiplied as longs, so large coordinate offsets do not overflow
            // int.
            long d = dx * dx + dz * dz;
            long key = VillageFaction.centerKey(c);
            if (best == null || d < bestDist || (d == bestDist && key < bestKey)) {
                best = c; bestDist = d; bestKey = key;
            }
        }
        return best;
    }

    /**
     * Withdraws this centre from a group another centre owns. Every recorded commander is
     * discarded except the group leader, which only loses its hook list so the owning centre can
     * hook its soldiers afresh. The centre's record list is removed from BY_CENTER, and orphan
     * culling then runs for this centre's area.
     */
    private static void cedeGroup(ServerLevel level, VillageFaction faction,
                                  BlockPos center, long centerKey,
                                  VillageNPCGroupManager.NPCGroup group) {
        List<CommanderSaveData.Rec> recs = CommanderSaveData.BY_CENTER.get(centerKey);
        if (recs != null && !recs.isEmpty()) {
            for (CommanderSaveData.Rec r : recs) {
                if (r.uuid == null) continue;
                if (group.leader != null && group.leader.equals(r.uuid)) {
                    HOOKED.remove(r.uuid);
                } else {
                    discardIfLive(level, r);
                }
            }
            CommanderSaveData.BY_CENTER.remove(centerKey);
            CommanderSaveData.markDirty(level);
        }
        cullOrphans(level, center, centerKey, faction, group);
    }

    /**
     * Looks for the UUID in the records of every centre except the given one; null never matches.
     */
    private static boolean isRegisteredElsewhere(UUID uuid, long centerKey) {
        if (uuid == null) return false;
        for (Map.Entry<Long, List<CommanderSaveData.Rec>> e : CommanderSaveData.BY_CENTER.entrySet()) {
            if (e.getKey() == centerKey) continue;
            for (CommanderSaveData.Rec r : e.getValue())
                if (uuid.equals(r.uuid)) return true;
        }
        return false;
    }

    /**
     * Returns the group leader as a live commander. A live leader that is already a commander is
     * returned as is. A live recruit leader is promoted only if it is not attacking or in an
     * attack, and is not a factory guard, an elite or a non-soldier. The village must also not be
     * under attack. Every other case returns null, including a leader not found in the level.
     */
    private static CommanderEntity ensureLeaderCommander(ServerLevel level, VillageFaction faction,
                                                         VillageNPCGroupManager.NPCGroup group,
                                                         BlockPos center) {
        UUID leaderId = group.leader;
        if (leaderId == null) return null;
        Entity e = level.m_8791_(leaderId);
        if (e instanceof CommanderEntity c && c.m_6084_() && !c.m_213877_()) return c;
        if (!(e instanceof AbstractRecruitEntity old) || !old.m_6084_() || old.m_213877_()) return null;
        if (old.getPersistentData().m_128471_("VR_Attacker")) return null;
        if (FactoryGuards.isGuard(old)) return null;
        if (old.getPersistentData().m_128471_("VR_InAttack")) return null;
        if (EliteRecruitManager.isElite(old)) return null;
        if (VillageNPCGroupManager.isNonSoldierRecruit(old)) return null;
        if (VillageUnderAttack.isUnderAttack(level, faction.id, center)) return null;
        return promoteLeaderToCommander(level, faction, group, center, old);
    }

    /**
     * Replaces a recruit leader with a new commander on the same spot. It transfers name,
     * equipment, inventory, combat state and village-leader tags, then marks the commander as
     * managed, fake-owned and on the faction team. After adding it to the level it swaps the UUIDs
     * in the group and faction, marks both save data dirty, and removes the old recruit last. Any
     * failure is logged and yields null.
     */
    private static CommanderEntity promoteLeaderToCommander(ServerLevel level, VillageFaction faction,
                                                            VillageNPCGroupManager.NPCGroup group,
                                                            BlockPos center,
                                                            AbstractRecruitEntity old) {
        try {
            CommanderEntity c = ModEntityTypes.PATROL_LEADER.get().m_20615_(level);
            if (c == null) return null;
            // Position and both rotation angles come from the old recruit, so the swap happens in
            // place.
            c.m_7678_(old.m_20185_(), old.m_20186_(), old.m_20189_(), old.m_146908_(), old.m_146909_());
            net.minecraftforge.event.ForgeEventFactory.onFinalizeSpawn(c, level, level.m_6436_(old.m_20183_()),
                    MobSpawnType.CONVERSION, null, null);

            if (old.m_7770_() != null) c.m_6593_(old.m_7770_());
            for (EquipmentSlot s : EquipmentSlot.values())
                c.m_8061_(s, old.m_6844_(s).m_41777_());
            try {
                // Inventory slots are transferred up to the smaller of the two sizes; any failure
                // here is swallowed so promotion still completes without the inventory.
                for (int i = 0; i < old.getInventory().m_6643_() && i < c.getInventory().m_6643_(); i++)
                    c.getInventory().m_6836_(i, old.getInventory().m_8020_(i).m_41777_());
            } catch (Throwable ignored) {}
            RecruitConversionState.copyCombatState(old, c);
            if (old.getPersistentData().m_128471_("VR_VillageLeader"))
                c.getPersistentData().m_128379_("VR_VillageLeader", true);
            if (old.getPersistentData().m_128441_("VR_VillageLeaderName"))
                c.getPersistentData().m_128359_("VR_VillageLeaderName",
                        old.getPersistentData().m_128461_("VR_VillageLeaderName"));

            // These two tags let later runs recognise the commander for this centre, through
            // findAdoptable and cullOrphans.
            c.getPersistentData().m_128379_(TAG_COMMANDER, true);
            c.getPersistentData().m_128356_(TAG_CENTER_KEY, VillageFaction.centerKey(center));
            c.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
            c.setIsOwned(true);
            c.m_21530_();

            net.minecraft.world.scores.PlayerTeam team = level.m_6188_().m_83489_(faction.id);
            if (team != null) level.m_6188_().m_6546_(c.m_6302_(), team);

            // The new commander is added to the level before the group and faction are rewritten
            // to point at its UUID.
            level.m_7967_(c);

            UUID oldId = old.m_20148_();
            // The new UUID is added and made leader before the old one is removed, so the group
            // always lists a leader member during the swap.
            group.members.add(c.m_20148_());
            group.leader = c.m_20148_();
            group.members.remove(oldId);
            faction.removeRecruit(oldId);
            faction.addRecruit(c.m_20148_());
            VillageGroupSaveData.get(level).m_77762_();
            VillageFactionSaveData.get(level).m_77762_();

            // The old recruit is removed only after everything has been transferred from it.
            old.m_146870_();
            return c;
        } catch (Throwable t) {
            LOGGER.warn("[VillageRecruits] promoteLeaderToCommander failed for faction {} at {}",
                    faction != null ? faction.id : "?", center, t);
            return null;
        }
    }

    /**
     * Loaded, living group members that can serve in an army. It excludes attackers, factory
     * guards, recruits in an attack, those away on campaign, commanders and non-soldier recruits;
     * members not found in the level are skipped.
     */
    private static List<AbstractRecruitEntity> collectSoldiers(ServerLevel level,
                                                               VillageNPCGroupManager.NPCGroup g) {
        List<AbstractRecruitEntity> out = new ArrayList<>();
        for (UUID id : g.members) {
            Entity e = level.m_8791_(id);
            if (!(e instanceof AbstractRecruitEntity r) || !r.m_6084_() || r.m_213877_()) continue;
            if (r.getPersistentData().m_128471_("VR_Attacker")) continue;
            if (FactoryGuards.isGuard(r)) continue;
            if (r.getPersistentData().m_128471_("VR_InAttack")) continue;
            if (OnCampaign.isAway(level, r)) continue;
            if (r.getPersistentData().m_128471_(TAG_COMMANDER)) continue;
            if (VillageNPCGroupManager.isNonSoldierRecruit(r)) continue;
            out.add(r);
        }
        return out;
    }

    /**
     * Splits soldiers over commander slots in two passes. First, soldiers whose stored slot for
     * this centre is live and still under its quota keep it. Then the rest go to the live slot
     * with the most free room, breaking ties by distance to that slot's route, or to the centre
     * when it has none. The chosen slot is written back to the soldier's persistent data, so
     * assignments stay stable across runs.
     */
    private static Map<Integer, List<AbstractRecruitEntity>> assignSoldiers(
            List<AbstractRecruitEntity> soldiers,
            List<List<BlockPos>> routes,
            int desired,
            BlockPos center,
            long centerKey,
            boolean slot0Active,
            boolean[] liveSlots) {

        Map<Integer, List<AbstractRecruitEntity>> byCmd = new HashMap<>();
        // Nothing is assigned when no slots are wanted or no soldiers are available; the caller
        // then gives each commander an empty army.
        if (desired <= 0 || soldiers.isEmpty()) return byCmd;

        int[] target = computeTargets(soldiers.size(), desired, slot0Active);
        int[] counts = new int[desired];
        List<AbstractRecruitEntity> overflow = new ArrayList<>();

        // Soldiers keep their stored slot while it is live and not over its quota.
        for (AbstractRecruitEntity r : soldiers) {
            CompoundTag pd = r.getPersistentData();
            int idx = -1;
            // A stored index is honoured only if it was written for this same centre key; a
            // soldier moved from another village is treated as overflow.
            if (pd.m_128454_("VR_CmdCenter") == centerKey
                    && pd.m_128441_("VR_CmdIndex")) {
                int stored = pd.m_128451_("VR_CmdIndex");
                if (stored >= 0 && stored < desired && isLive(liveSlots, stored)
                        && counts[stored] < target[stored]) idx = stored;
            }
            if (idx < 0) { overflow.add(r); continue; }
            counts[idx]++;
            byCmd.computeIfAbsent(idx, k -> new ArrayList<>()).add(r);
        }

        // The rest go to the live slot with the most free room, nearest route on ties.
        for (AbstractRecruitEntity r : overflow) {
            int idx = -1;
            // Starting at the lowest possible slack means the first live slot is always accepted
            // even if every slot is already over quota. Example: targets 5 and 3 with counts 5 and
            // 2 give slack 0 and 1, so the soldier goes to slot 1.
            int bestSlack = Integer.MIN_VALUE;
            double bestDist = Double.MAX_VALUE;
            for (int i = 0; i < desired; i++) {
                if (!isLive(liveSlots, i)) continue;
                int slack = target[i] - counts[i];
                List<BlockPos> route = routeFor(routes, i);
                double d = route == null || route.isEmpty()
                        ? horizDist2(center, r.m_20185_(), r.m_20189_())
                        : nearestRouteDist2(route, r.m_20185_(), r.m_20189_());
                if (slack > bestSlack || (slack == bestSlack && d < bestDist)) {
                    bestSlack = slack; bestDist = d; idx = i;
                }
            }
            // No slot is live, so the soldier's stale tags are cleared rather than pointing at a
            // slot that will not command it.
            if (idx < 0) {
                CompoundTag free = r.getPersistentData();
                free.m_128473_("VR_CmdCenter");
                free.m_128473_("VR_CmdIndex");
                continue;
            }
            counts[idx]++;
            byCmd.computeIfAbsent(idx, k -> new ArrayList<>()).add(r);
            CompoundTag pd = r.getPersistentData();
            pd.m_128356_("VR_CmdCenter", centerKey);
            pd.m_128405_("VR_CmdIndex", idx);
        }

        return byCmd;
    }

    /**
     * A null array or an index outside it counts as live, so only an explicit false in range
     * excludes a slot.
     */
    private static boolean isLive(boolean[] liveSlots, int i) {
        return liveSlots == null || i < 0 || i >= liveSlots.length || liveSlots[i];
    }

    /**
     * Turns the soldier count into a per-slot quota by weight. Slot 0 weighs the configured leader
     * share (at least 1) when active and 0 otherwise; every other slot weighs 1. Example: 10
     * soldiers, 3 slots, share 2 gives weights 2, 1, 1 and exact shares 5, 2.5, 2.5, floored to 5,
     * 2, 2. The one left over goes to the first largest fraction, so the targets are 5, 3, 2.
     */
    private static int[] computeTargets(int total, int desired, boolean slot0Active) {
        double leaderShare = slot0Active
                ? Math.max(1.0, VRConfig.COMMON.COMMANDER_LEADER_SOLDIER_SHARE.get())
                : 0.0;
        double[] weight = new double[desired];
        double totalW = 0.0;
        for (int i = 0; i < desired; i++) {
            weight[i] = (i == 0) ? leaderShare : 1.0;
            totalW += weight[i];
        }
        // Only happens with a single inactive slot 0; the weights then fall back to equal so the
        // soldiers are still counted against a quota.
        if (totalW <= 0.0) {
            for (int i = 0; i < desired; i++) weight[i] = 1.0;
            totalW = desired;
        }
        int[] target = new int[desired];
        double[] frac = new double[desired];
        int assigned = 0;
        for (int i = 0; i < desired; i++) {
            double exact = total * weight[i] / totalW;
            target[i] = (int) Math.floor(exact);
            frac[i] = exact - target[i];
            assigned += target[i];
        }
        // Hand out the rounding remainder by largest fractional part.
        for (int remaining = total - assigned; remaining > 0; remaining--) {
            int best = 0; double bestFrac = -1.0;
            for (int i = 0; i < desired; i++) {
                if (frac[i] > bestFrac) { bestFrac = frac[i]; best = i; }
            }
            target[best]++;
            frac[best] = -1.0;
        }
        return target;
    }

    /**
     * Drives one non-leader slot through its states. An unloaded commander is waited on for up to
     * UNLOADED_GIVEUP_TICKS, then forgotten. A missing commander may be replaced by adopting a
     * stray one nearby. A live one is configured and its timers cleared. An empty fresh slot
     * spawns at once, and a slot whose commander died starts a death timer and respawns after
     * BUILDER_RESPAWN_TICKS. Spawning never happens while the village is under attack.
     */
    private static void ensureOne(ServerLevel level, VillageFaction faction, BlockPos center,
                                  long centerKey, CommanderSaveData.Rec rec,
                                  List<BlockPos> route, List<AbstractRecruitEntity> army) {
        CommanderEntity alive = liveByUuid(level, rec.uuid);
        long now = level.m_46467_();

        // Entered only when the record has a UUID and a recorded position whose area is not
        // loaded; the first visit only stamps the time and returns.
        if (alive == null && rec.uuid != null && rec.lastPos != 0L
                && !level.m_46749_(BlockPos.m_122022_(rec.lastPos))) {
            if (rec.unloadedSince == 0L) {
                rec.unloadedSince = now;
                CommanderSaveData.markDirty(level);
                return;
            }
            // A stamp in the future is treated as already expired. Otherwise, with the give-up at
            // 6000 ticks, a slot first seen unloaded at tick 1000 is given up at tick 7000.
            long waited = rec.unloadedSince > now ? UNLOADED_GIVEUP_TICKS : (now - rec.unloadedSince);
            if (waited < UNLOADED_GIVEUP_TICKS) return;
            // Clearing the UUID and timers makes the record a fresh empty slot, which the code
            // below can fill by adoption or by spawning in this same call.
            rec.uuid = null;
            rec.lastPos = 0L;
            rec.unloadedSince = 0L;
            rec.deadSince = 0L;
            CommanderSaveData.markDirty(level);
        }

        // Adoption runs both for empty slots and for slots whose commander is simply gone, and it
        // picks up unregistered commanders already claimed by this centre, such as those left
        // after a record was cleared.
        if (alive == null) {
            CommanderEntity adopt = findAdoptable(level, center, centerKey, faction);
            if (adopt != null) {
                rec.uuid = adopt.m_20148_();
                rec.deadSince = 0L;
                rec.unloadedSince = 0L;
                CommanderSaveData.markDirty(level);
                alive = adopt;
            }
        }

        if (alive != null) {
            configureCommander(level, alive, faction, center, centerKey, rec, route, army, false);
            if (rec.deadSince != 0L || rec.unloadedSince != 0L) {
                rec.deadSince = 0L;
                rec.unloadedSince = 0L;
                CommanderSaveData.markDirty(level);
            }
            return;
        }

        // The dead-since value is passed through VillageWorkerClaim's sanitizer against the
        // current time before any of the checks below use it.
        long fixedDead = VillageWorkerClaim.sanitizeDeadSince(rec.deadSince, now);
        if (fixedDead != rec.deadSince) { rec.deadSince = fixedDead; CommanderSaveData.markDirty(level); }
        if (rec.uuid == null && rec.deadSince == 0L) {
            if (VillageUnderAttack.isUnderAttack(level, faction.id, center)) return;
            spawnCommander(level, faction, center, centerKey, rec, route, army);
            return;
        }
        // The commander has vanished while loaded, so the respawn countdown starts now and nothing
        // else happens this run.
        if (rec.deadSince == 0L) {
            rec.deadSince = now;
            CommanderSaveData.markDirty(level);
            return;
        }
        // The respawn delay reuses the builder respawn setting; the record keeps its old UUID and
        // deadSince until spawnCommander overwrites them.
        if (now - rec.deadSince >= VRConfig.COMMON.BUILDER_RESPAWN_TICKS.get()) {
            if (VillageUnderAttack.isUnderAttack(level, faction.id, center)) return;
            spawnCommander(level, faction, center, centerKey, rec, route, army);
        }
    }

    /**
     * Creates a fresh commander at a ground spot near the centre, tags it for this centre, gives
     * it the fake owner and the faction team, adds it to the level, configures it, and only then
     * stores its UUID in the record. Any exception is swallowed, leaving the record unchanged so a
     * later run tries again.
     */
    private static void spawnCommander(ServerLevel level, VillageFaction faction, BlockPos center,
                                       long centerKey, CommanderSaveData.Rec rec,
                                       List<BlockPos> route, List<AbstractRecruitEntity> army) {
        try {
            CommanderEntity c = ModEntityTypes.PATROL_LEADER.get().m_20615_(level);
            if (c == null) return;
            BlockPos spot = spawnSpot(level, center);
            c.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0.0F, 0.0F);
            net.minecraftforge.event.ForgeEventFactory.onFinalizeSpawn(c, level, level.m_6436_(spot),
                    MobSpawnType.MOB_SUMMONED, null, null);

            c.getPersistentData().m_128379_(TAG_COMMANDER, true);
            c.getPersistentData().m_128356_(TAG_CENTER_KEY, centerKey);
            c.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
            c.setIsOwned(true);
            c.m_21530_();
            net.minecraft.world.scores.PlayerTeam team = level.m_6188_().m_83489_(faction.id);
            if (team != null) level.m_6188_().m_6546_(c.m_6302_(), team);

            level.m_7967_(c);
            configureCommander(level, c, faction, center, centerKey, rec, route, army, false);

            rec.uuid = c.m_20148_();
            rec.deadSince = 0L;
            CommanderSaveData.markDirty(level);
        } catch (Throwable ignored) {}
    }

    /**
     * Brings one commander in line with its slot on every run. It stamps tags, tracks position and
     * provisions it, and stops it if it is attacking. It then fixes owner and team, runs the
     * periodic gear and route work, and applies enemy action, speed and patrol state. Finally it
     * rebuilds its army from the assigned soldiers and lets assistCombat choose a target.
     * leaderBody is true only for a promoted group leader, whose name and weapon are kept.
     */
    private static void configureCommander(ServerLevel level, CommanderEntity c,
                                           VillageFaction faction, BlockPos center,
                                           long centerKey, CommanderSaveData.Rec rec,
                                           List<BlockPos> route,
                                           List<AbstractRecruitEntity> army,
                                           boolean leaderBody) {
        c.getPersistentData().m_128379_(TAG_COMMANDER, true);
        c.getPersistentData().m_128356_(TAG_CENTER_KEY, centerKey);
        c.getPersistentData().m_128359_("VillageFactionID", faction.id);
        // The in-memory position updates every run, but the save data is marked dirty only on a
        // chunk change; a commander walking inside one chunk causes no saves.
        long lp = c.m_20183_().m_121878_();
        if (rec.lastPos != lp) {
            // Only persist when the commander crosses into another chunk.
            boolean chunkChanged = rec.lastPos == 0L
                    || (BlockPos.m_122022_(rec.lastPos).m_123341_() >> 4) != (c.m_146903_() >> 4)
                    || (BlockPos.m_122022_(rec.lastPos).m_123343_() >> 4) != (c.m_146907_() >> 4);
            rec.lastPos = lp;
            if (chunkChanged) CommanderSaveData.markDirty(level);
        }

        // Provisioning runs on every call, before the attacker check, so even a stopped attacking
        // commander receives it.
        com.example.villagerecruits.events.VillageRecruitEvolution.provisionOfficer(level, faction, c);

        // A commander flagged as attacking or in an attack is halted and configured no further:
        // its route, army and combat assistance are left untouched this run.
        if (c.getPersistentData().m_128471_("VR_Attacker")
                || c.getPersistentData().m_128471_("VR_InAttack")) {
            if (c.getPatrollingState() != AbstractLeaderEntity.State.STOPPED.getIndex())
                c.setPatrolState(AbstractLeaderEntity.State.STOPPED);
            return;
        }

        if (!VillageFactionManager.FAKE_OWNER.equals(c.getOwnerUUID())) {
            c.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
            c.setIsOwned(true);
        }

        net.minecraft.world.scores.PlayerTeam team = level.m_6188_().m_83489_(faction.id);
        if (team != null && c.m_5647_() != team) {
            level.m_6188_().m_6546_(c.m_6302_(), team);
        }

        // Gear work is the costly part, so it runs only when upkeepDue says this commander's turn
        // has come round; armoury pins decide which hands must not be overwritten.
        boolean upkeep = upkeepDue(level, c);
        if (upkeep) {
            com.example.villagerecruits.events.VillageRecruitEvolution.ArmoryPins pins =
                    com.example.villagerecruits.events.VillageRecruitEvolution.applyArmoryPins(level, faction, c);
            boolean handPinned = pins.mainHand();
            if (leaderBody) {
                trimExisting(level, c, team);
            } else {
                // Slot 0 is named as the commander and every other slot as an officer; the main
                // hand gets a base melee weapon only when it is empty and not pinned.
                c.m_6593_(Component.m_237113_(rec.index == 0 ? "Village Commander" : "Village Officer"));
                if (!handPinned && c.m_6844_(EquipmentSlot.MAINHAND).m_41619_())
                    c.m_8061_(EquipmentSlot.MAINHAND,
                            com.example.villagerecruits.events.VillageRecruitEvolution.baseMeleeWeaponFor(c));
                com.example.villagerecruits.events.VillageRecruitEvolution.armCommanderArmor(level, faction, c);
                trimExisting(level, c, team);
                for (EquipmentSlot s : EquipmentSlot.values()) c.m_21409_(s, 0.0F);
            }

            // With ranged mode on, an unpinned hand may first receive a firearm, then the bow
            // loadout is applied. With it off, a previous ranged loadout is undone unless the main
            // hand is pinned.
            if (commanderRangedEnabled()) {
                if (!handPinned)
                    com.example.villagerecruits.firearms.FirearmArsenal.tryArm(level, faction, c, null);
                applyRangedLoadout(c, pins);
            } else if (!handPinned) {
                revertRangedLoadout(c);
            }
        }

        // Waypoints are recomputed on upkeep runs, or at once when the commander has none; they
        // are loaded only if the route tip changed.
        if (upkeep || c.WAYPOINTS.isEmpty()) {
            List<BlockPos> desiredWps = waterSafeWaypoints(level,
                    routeWaypoints(center, route));
            // Reloading only when the tip moved more than 8 blocks (64 squared) avoids resetting
            // the patrol for small shifts caused by the water-safe adjustment.
            if (needsRouteReload(c, desiredWps)) {
                c.loadRouteWaypointsFromData(desiredWps, null);
                c.setCycle(true);
            }
        }
        // Enemy action and speed come straight from config on every run, so config changes reach
        // existing commanders promptly.
        c.setEnemyAction((byte) enemyActionIndex());
        byte wantSpeed = patrolSpeedIndex();
        if (c.getPatrolSpeed() != wantSpeed) c.setPatrolSpeed(wantSpeed);
        byte st = c.getPatrollingState();
        // Only a commander with waypoints that is idle, paused or stopped is set patrolling;
        // waiting or attacking states are left alone.
        if (!c.WAYPOINTS.isEmpty()
                && (st == AbstractLeaderEntity.State.IDLE.getIndex()
                 || st == AbstractLeaderEntity.State.PAUSED.getIndex()
                 || st == AbstractLeaderEntity.State.STOPPED.getIndex())) {
            c.setPatrolState(AbstractLeaderEntity.State.PATROLLING);
        }

        // The army object is rebuilt from this run's assignment each time. Recruits new to this
        // commander are hooked once through assignToLeaderCompanion. retainAll then forgets those
        // no longer assigned, so they are hooked again if they come back.
        List<net.minecraft.world.entity.LivingEntity> units = new ArrayList<>(army);
        c.army = new NPCArmy(level, units, null);
        Set<UUID> hooked = HOOKED.computeIfAbsent(c.m_20148_(), k -> new HashSet<>());
        Set<UUID> current = new HashSet<>();
        for (AbstractRecruitEntity r : army) {
            UUID id = r.m_20148_();
            current.add(id);
            ARMY_MEMBERS.add(id);
            if (!hooked.contains(id)) {
                ICompanion.assignToLeaderCompanion(c, r);
                hooked.add(id);
            }
        }
        hooked.retainAll(current);

        assistCombat(level, c);
    }

    /**
     * Chooses the commander's own target and whether it leads its army into battle. A recent
     * attacker counts only within 64 blocks (4096 squared) and if hostile. Enemies are scanned in
     * a box 48 wide and 16 high. A retreating commander clears its target and resumes patrol once
     * no enemy remains. With no enemy it returns from attacking to patrolling unless its enemy
     * army is still non-empty. Otherwise it picks a target and may switch to attacking. In ranged
     * mode it draws the bow beyond 7 blocks.
     */
    private static void assistCombat(ServerLevel level, CommanderEntity c) {
        if (!c.m_6084_() || c.m_213877_()) return;
        boolean ranged = commanderRangedEnabled();
        boolean keepPatrolling = AbstractLeaderEntity.EnemyAction.fromIndex((byte) enemyActionIndex())
                == AbstractLeaderEntity.EnemyAction.KEEP_PATROLLING;

        LivingEntity cur = c.m_5448_();
        boolean curValid = cur != null && cur.m_6084_() && !cur.m_213877_()
                && FactionTargeting.isEnemy(c, cur);
        LivingEntity attacker = c.m_21188_();
        boolean attackerValid = attacker != null && attacker.m_6084_() && !attacker.m_213877_()
                && c.m_20280_(attacker) <= 4096.0
                && FactionTargeting.isEnemy(c, attacker);

        List<LivingEntity> nearbyEnemies = new ArrayList<>();
        LivingEntity nearest = null;
        double bd = Double.MAX_VALUE;
        AABB box = c.m_20191_().m_82377_(COMMANDER_ENGAGE_RADIUS, 16.0, COMMANDER_ENGAGE_RADIUS);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box,
                le -> le != c && le.m_6084_() && !le.m_213877_())) {
            if (!FactionTargeting.isEnemy(c, e)) continue;
            nearbyEnemies.add(e);
            double d = c.m_20280_(e);
            if (d < bd) { bd = d; nearest = e; }
        }
        boolean anyEnemy = attackerValid || !nearbyEnemies.isEmpty();

        // While retreating the commander drops its target every run and never engages; the flag is
        // cleared only when neither an attacker nor any nearby enemy is left.
        if (c.retreating) {
            c.m_6710_(null);
            c.setShouldHoldPos(false);
            c.clearHoldPos();
            if (!anyEnemy) {
                c.retreating = false;
                if (c.getPatrollingState() == AbstractLeaderEntity.State.ATTACKING.getIndex()) {
                    c.enemyArmy = null;
                    if (!c.WAYPOINTS.isEmpty()) c.setPatrolState(AbstractLeaderEntity.State.PATROLLING);
                }
                cleanupAfterCombat(c, ranged);
            }
            return;
        }

        // No enemy in range: the commander stays in its attacking state while its enemy army still
        // has members, and otherwise goes back to patrolling.
        if (!anyEnemy) {
            boolean baseEngaging = c.enemyArmy != null && c.enemyArmy.size() > 0;
            if (!baseEngaging) {
                if (c.getPatrollingState() == AbstractLeaderEntity.State.ATTACKING.getIndex()) {
                    c.enemyArmy = null;
                    if (cur != null && !curValid) c.m_6710_(null);
                    if (!c.WAYPOINTS.isEmpty()) c.setPatrolState(AbstractLeaderEntity.State.PATROLLING);
                }
                cleanupAfterCombat(c, ranged);
            }
            return;
        }

        // Under the keep-patrolling action the commander only answers its attacker or keeps a
        // current valid target, and never seeks out the nearest enemy; the other actions fall back
        // to the nearest.
        LivingEntity personal;
        if (keepPatrolling) {
            personal = attackerValid ? attacker : (curValid ? cur : null);
        } else {
            personal = attackerValid ? attacker : (curValid ? cur : nearest);
        }
        if (personal == null) {
            if (ranged) ensureBowInHand(c);
            return;
        }
        if (personal != cur) c.m_6710_(personal);

        // Leading the whole army into battle happens when the commander was attacked, or when the
        // action is anything other than keep-patrolling.
        boolean engage = attackerValid || !keepPatrolling;
        if (engage) {
            List<net.minecraft.world.entity.LivingEntity> enemyUnits = new java.util.ArrayList<>(nearbyEnemies);
            if (attackerValid && !enemyUnits.contains(attacker)) enemyUnits.add(attacker);
            if (!enemyUnits.isEmpty()) {
                c.enemyArmy = new NPCArmy(level, enemyUnits, null);
                byte st = c.getPatrollingState();
                // The switch to attacking only happens from calm states, so an existing attack or
                // retreat is not restarted each run.
                if (st == AbstractLeaderEntity.State.PATROLLING.getIndex()
                        || st == AbstractLeaderEntity.State.WAITING.getIndex()
                        || st == AbstractLeaderEntity.State.IDLE.getIndex()
                        || st == AbstractLeaderEntity.State.PAUSED.getIndex()) {
                    if (c.army != null)
                        c.attackController.setInitPos(c.enemyArmy.getPosition());
                    c.setPatrolState(AbstractLeaderEntity.State.ATTACKING);
                }
            }
        }

        if (ranged) {
            // Beyond 7 blocks (49 squared) the bow is put in hand; in melee mode any hold position
            // is dropped so the commander can close in.
            if (c.m_20280_(personal) > 49.0) ensureBowInHand(c);
        } else {
            c.setShouldHoldPos(false);
            c.clearHoldPos();
        }
    }

    /**
     * Resets hold and follow state once fighting is over, and puts the bow back in hand in ranged
     * mode.
     */
    private static void cleanupAfterCombat(CommanderEntity c, boolean ranged) {
        c.setShouldHoldPos(false);
        c.clearHoldPos();
        c.setFollowState(0);
        if (ranged) ensureBowInHand(c);
    }

    static boolean commanderRangedEnabled() {
        return VRConfig.COMMON.COMMANDER_RANGED.get();
    }

    /**
     * Sets up ranged mode. A pinned main hand or an advanced firearm is kept, and only the off
     * hand is cleared unless shields are allowed or pinned. Otherwise, with no bow in hand or
     * inventory, the main hand is replaced and a sword or axe that was there is stored in the
     * inventory. The off hand is cleared the same way and ammunition topped up.
     */
    private static void applyRangedLoadout(CommanderEntity c,
                                           com.example.villagerecruits.events.VillageRecruitEvolution.ArmoryPins pins) {
        c.setShouldRanged(true);
        boolean keepShield = VRConfig.COMMON.COMMANDER_RANGED_SHIELD.get() || pins.offhand();
        ItemStack main = c.m_6844_(EquipmentSlot.MAINHAND);
        if (pins.mainHand() || com.example.villagerecruits.firearms.FirearmArsenal.isAdvancedFirearm(main)) {
            if (!keepShield && !c.m_6844_(EquipmentSlot.OFFHAND).m_41619_())
                c.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            if (pins.mainHand() && isBow(main)) topUpArrows(c);
            return;
        }
        if (!isBow(main) && !inventoryHasBow(c)) {
            ItemStack sidearm = main.m_41777_();
            c.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
            c.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
            if (sidearm.m_41720_() instanceof SwordItem || sidearm.m_41720_() instanceof AxeItem)
                c.getInventory().m_19173_(sidearm);
        }
        if (!keepShield && !c.m_6844_(EquipmentSlot.OFFHAND).m_41619_())
            c.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        topUpArrows(c);
    }

    /**
     * Undoes ranged mode only if it was set and the main hand is not an advanced firearm. A bow in
     * hand is swapped for a sword or axe from the inventory; if none is found, the main hand gets
     * a new stack and the bow goes into the inventory.
     */
    private static void revertRangedLoadout(CommanderEntity c) {
        if (!c.getShouldRanged()) return;
        if (com.example.villagerecruits.firearms.FirearmArsenal.isAdvancedFirearm(c.m_6844_(EquipmentSlot.MAINHAND)))
            return;
        c.setShouldRanged(false);
        if (isBow(c.m_6844_(EquipmentSlot.MAINHAND))) {
            c.switchMainHandItem(s -> s.m_41720_() instanceof SwordItem
                    || s.m_41720_() instanceof AxeItem);
            if (isBow(c.m_6844_(EquipmentSlot.MAINHAND))) {
                ItemStack bow = c.m_6844_(EquipmentSlot.MAINHAND).m_41777_();
                c.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42388_));
                c.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
                c.getInventory().m_19173_(bow);
            }
        }
    }

    /**
     * Brings a bow from the inventory into the main hand, but never displaces an advanced firearm
     * and does nothing when no bow is carried.
     */
    private static void ensureBowInHand(CommanderEntity c) {
        if (com.example.villagerecruits.firearms.FirearmArsenal.isAdvancedFirearm(c.m_6844_(EquipmentSlot.MAINHAND)))
            return;
        if (!isBow(c.m_6844_(EquipmentSlot.MAINHAND)) && inventoryHasBow(c)) {
            c.switchMainHandItem(VillageCommanderManager::isBow);
        }
    }

    private static boolean isBow(ItemStack s) {
        return !s.m_41619_() && s.m_41720_() instanceof BowItem;
    }

    private static boolean inventoryHasBow(CommanderEntity c) {
        net.minecraft.world.SimpleContainer inv = c.getInventory();
        for (int i = 0; i < inv.m_6643_(); i++)
            if (isBow(inv.m_8020_(i))) return true;
        return false;
    }

    /**
     * Counts the inventory stacks of the item it supplies and adds a stack of 64 when fewer than 8
     * remain; the added stack is handed to the inventory's add method.
     */
    private static void topUpArrows(CommanderEntity c) {
        net.minecraft.world.SimpleContainer inv = c.getInventory();
        int count = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41720_() == Items.f_42412_) count += s.m_41613_();
        }
        if (count < 8) inv.m_19173_(new ItemStack(Items.f_42412_, 64));
    }

    /**
     * Applies the team-coloured trim only to worn armour pieces that have no trim yet, so existing
     * trims are never overwritten; it does nothing when trims are disabled or the trim cannot be
     * built.
     */
    private static void trimExisting(ServerLevel level, CommanderEntity c, net.minecraft.world.scores.PlayerTeam team) {
        if (!VRConfig.COMMON.COMMANDER_ARMOR_TRIMS.get()) return;
        ArmorTrim trim = buildTrim(level.m_9598_(), team);
        if (trim == null) return;
        for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack st = c.m_6844_(s);
            if (!st.m_41619_() && ArmorTrim.m_266285_(level.m_9598_(), st).isEmpty())
                ArmorTrim.m_266570_(level.m_9598_(), st, trim);
        }
    }

    /**
     * Looks up the material for the team colour and a fixed pattern in the registries; any
     * failure, such as a missing registry entry, returns null and trimming is skipped.
     */
    private static ArmorTrim buildTrim(RegistryAccess ra, net.minecraft.world.scores.PlayerTeam team) {
        try {
            net.minecraft.core.Holder<TrimMaterial> mat =
                    ra.m_175515_(Registries.f_266076_).m_246971_(materialFor(team));
            net.minecraft.core.Holder<TrimPattern> pat =
                    ra.m_175515_(Registries.f_266063_).m_246971_(TrimPatterns.f_265866_);
            return new ArmorTrim(mat, pat);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Maps the team's colour to a trim material, with colour pairs sharing one material; a null
     * team or colour, or any unlisted colour, uses the default branch.
     */
    private static ResourceKey<TrimMaterial> materialFor(net.minecraft.world.scores.PlayerTeam team) {
        net.minecraft.ChatFormatting col = team == null ? null : team.m_7414_();
        if (col == null) return TrimMaterials.f_266000_;
        return switch (col) {
            case RED, DARK_RED -> TrimMaterials.f_265870_;
            case GOLD -> TrimMaterials.f_265969_;
            case YELLOW -> TrimMaterials.f_265937_;
            case GREEN, DARK_GREEN -> TrimMaterials.f_266071_;
            case AQUA, DARK_AQUA, BLUE, DARK_BLUE -> TrimMaterials.f_265981_;
            case LIGHT_PURPLE, DARK_PURPLE -> TrimMaterials.f_265872_;
            case WHITE, GRAY -> TrimMaterials.f_265905_;
            case BLACK, DARK_GRAY -> TrimMaterials.f_265896_;
            default -> TrimMaterials.f_266000_;
        };
    }

    /**
     * Builds a two-point patrol: a home point near the centre, plus the route's far end if it lies
     * more than 2 blocks (4 squared) from home. Without a route the list holds only home.
     */
    private static List<BlockPos> routeWaypoints(BlockPos center, List<BlockPos> route) {
        List<BlockPos> wps = new ArrayList<>(2);
        BlockPos home = homeWaypoint(center, route);
        wps.add(home);
        if (route != null && !route.isEmpty()) {
            BlockPos tip = route.get(route.size() - 1);
            if (horizDist2(tip, home.m_123341_(), home.m_123343_()) > 4.0) wps.add(tip);
        }
        return wps;
    }

    /**
     * Home is the first route point at least 6 blocks (36 squared) from the centre that does not
     * overlap the tower footprint. Failing that, it steps along +x from 6 to 64 blocks for a spot
     * clear of the tower, and as a last resort it returns 6 blocks along +x regardless.
     */
    private static BlockPos homeWaypoint(BlockPos center, List<BlockPos> route) {
        double minClear2 = 36.0;
        if (route != null) {
            for (BlockPos p : route) {
                if (horizDist2(p, center.m_123341_(), center.m_123343_()) < minClear2) continue;
                if (com.example.villagerecruits.structures.TowerFootprint.overlapsTower(center,
                        p.m_123341_(), p.m_123343_(), 0, 1)) continue;
                return p;
            }
        }
        for (int d = 6; d <= 64; d++) {
            int x = center.m_123341_() + d;
            if (!com.example.villagerecruits.structures.TowerFootprint.overlapsTower(center,
                    x, center.m_123343_(), 0, 1))
                return new BlockPos(x, center.m_123342_(), center.m_123343_());
        }
        return new BlockPos(center.m_123341_() + 6, center.m_123342_(), center.m_123343_());
    }

    private static List<BlockPos> waterSafeWaypoints(ServerLevel level, List<BlockPos> wps) {
        List<BlockPos> out = new ArrayList<>(wps.size());
        for (BlockPos p : wps) out.add(waterSafeWaypoint(level, p));
        return out;
    }

    /**
     * A waypoint whose top block is one of the wet types is moved to the nearest dry column on
     * square rings of radius 1 to 12, keeping its Y. A point in an unloaded area is kept as is,
     * and unloaded columns on the rings are never chosen.
     */
    private static BlockPos waterSafeWaypoint(ServerLevel level, BlockPos pos) {
        Boolean wet = isWetTopped(level, pos.m_123341_(), pos.m_123343_());
        if (wet == null || !wet) return pos;
        // Search outward ring by ring for the nearest dry column.
        for (int r = 1; r <= 12; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only cells on the ring's border are tested, so each radius checks its outer
                    // square once; radius 1 checks the 8 neighbours.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int x = pos.m_123341_() + dx;
                    int z = pos.m_123343_() + dz;
                    if (Boolean.FALSE.equals(isWetTopped(level, x, z)))
                        return new BlockPos(x, pos.m_123342_(), z);
                }
            }
        }
        return pos;
    }

    /**
     * Returns null when the chunk lookup for that column gives null; otherwise it checks the block
     * just below the world-surface height, never below the level's minimum Y, against four block
     * types.
     */
    private static Boolean isWetTopped(ServerLevel level, int x, int z) {
        if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) return null;
        int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        int y = Math.max(surfaceY, level.m_141937_());
        BlockState st = level.m_8055_(new BlockPos(x, y, z));
        return st.m_60713_(Blocks.f_49990_)
                || st.m_60713_(Blocks.f_50575_)
                || st.m_60713_(Blocks.f_50576_)
                || st.m_60713_(Blocks.f_49991_);
    }

    /**
     * Only the last waypoint is compared, with an 8-block (64 squared) tolerance; a commander with
     * no waypoints always reloads, and an empty desired list never triggers a reload.
     */
    private static boolean needsRouteReload(CommanderEntity c, List<BlockPos> desired) {
        if (c.WAYPOINTS.isEmpty()) return true;
        if (desired.isEmpty()) return false;
        BlockPos wantTip = desired.get(desired.size() - 1);
        BlockPos haveTip = c.WAYPOINTS.get(c.WAYPOINTS.size() - 1);
        return horizDist2(haveTip, wantTip.m_123341_(), wantTip.m_123343_()) > 64.0;
    }

    /**
     * The UUID hash gives a fixed phase from 0 to 4, so commanders take their turns on different
     * runs; with phase 3, runs 2, 7, 12 and so on are due.
     */
    private static boolean upkeepDue(ServerLevel level, CommanderEntity c) {
        // Once every UPKEEP_RUNS seconds, phase-shifted per commander.
        long run = level.m_46467_() / 20L;
        long phase = Math.floorMod(c.m_20148_().hashCode(), UPKEEP_RUNS);
        return Math.floorMod(run + phase, UPKEEP_RUNS) == 0L;
    }

    /**
     * Config values outside 0 to 2 fall back to action 0.
     */
    private static int enemyActionIndex() {
        int v = VRConfig.COMMON.COMMANDER_ENEMY_ACTION.get();
        return (v >= 0 && v <= 2) ? v : 0;
    }

    /**
     * Config values outside 0 to 2 fall back to speed 2.
     */
    private static byte patrolSpeedIndex() {
        int v = VRConfig.COMMON.COMMANDER_PATROL_SPEED.get();
        if (v < 0 || v > 2) v = 2;
        return (byte) v;
    }

    /**
     * Resolves a UUID to a commander that is alive and not removed; a null UUID, a missing entity
     * or any other entity type gives null.
     */
    private static CommanderEntity liveByUuid(ServerLevel level, UUID uuid) {
        if (uuid == null) return null;
        Entity e = level.m_8791_(uuid);
        return (e instanceof CommanderEntity c && c.m_6084_() && !c.m_213877_()) ? c : null;
    }

    /**
     * Returns the first live, flagged, fake-owned commander in the box that belongs to this
     * centre, is in no record and is on the faction team if one exists. Which one wins among
     * several depends on the order of the level query.
     */
    private static CommanderEntity findAdoptable(ServerLevel level, BlockPos center,
                                                 long centerKey, VillageFaction faction) {
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(center).m_82400_(ADOPT_RADIUS);
        net.minecraft.world.scores.PlayerTeam team = level.m_6188_().m_83489_(faction.id);
        for (CommanderEntity c : level.m_45976_(CommanderEntity.class, box)) {
            if (!c.m_6084_() || c.m_213877_()) continue;
            if (!c.getPersistentData().m_128471_(TAG_COMMANDER)) continue;
            if (!VillageFactionManager.FAKE_OWNER.equals(c.getOwnerUUID())) continue;
            if (!VillageWorkerClaim.belongsTo(c, center, TAG_CENTER_KEY)) continue;
            if (isRegistered(level, c.m_20148_())) continue;
            if (team != null && c.m_5647_() != team) continue;
            return c;
        }
        return null;
    }

    /**
     * Scans every centre's records; uuid must not be null, which the callers ensure by passing
     * entity UUIDs.
     */
    private static boolean isRegistered(ServerLevel level, UUID uuid) {
        for (List<CommanderSaveData.Rec> recs : CommanderSaveData.BY_CENTER.values())
            for (CommanderSaveData.Rec r : recs)
                if (uuid.equals(r.uuid)) return true;
        return false;
    }

    /**
     * The HOOKED entry is dropped even when the commander is not live, so a record's stale hook
     * list never survives it.
     */
    private static void discardIfLive(ServerLevel level, CommanderSaveData.Rec rec) {
        CommanderEntity c = liveByUuid(level, rec.uuid);
        if (c != null) {
            unhookArmy(level, c);
            c.m_146870_();
        }
        HOOKED.remove(rec.uuid);
    }

    /**
     * Frees every recruit that was hooked to or listed in this commander's army. It removes them
     * from ARMY_MEMBERS and resets hold, follow, protect and listen on those still alive. The
     * commander's own HOOKED entry is left for the caller to remove.
     */
    private static void unhookArmy(ServerLevel level, CommanderEntity c) {
        if (c == null) return;
        Set<UUID> ids = new HashSet<>();
        Set<UUID> hooked = HOOKED.get(c.m_20148_());
        if (hooked != null) ids.addAll(hooked);
        if (c.army != null)
            for (AbstractRecruitEntity r : c.army.getAllRecruitUnits())
                if (r != null) ids.add(r.m_20148_());
        for (UUID id : ids) {
            ARMY_MEMBERS.remove(id);
            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity r && r.m_6084_() && !r.m_213877_()) {
                r.clearHoldPos();
                r.setFollowState(0);
                r.setProtectUUID(Optional.empty());
                r.setListen(true);
            }
        }
    }

    /**
     * Tries 8 directions 45 degrees apart on rings of radius 4, 8 and so on up to 24 around the
     * centre, at one block above the tower's ground level. It returns the first ground spot found,
     * then tries a deploy spot around the centre, and finally falls back to the centre column
     * itself.
     */
    private static BlockPos spawnSpot(ServerLevel level, BlockPos center) {
        int baseY = com.example.villagerecruits.structures.TowerFootprint.groundY(center) + 1;
        for (double r = 4.0; r <= 24.0; r += 4.0) {
            for (int a = 0; a < 8; a++) {
                double ang = a * Math.PI / 4.0;
                int x = center.m_123341_() + (int) Math.round(Math.cos(ang) * r);
                int z = center.m_123343_() + (int) Math.round(Math.sin(ang) * r);
                BlockPos g = com.example.villagerecruits.util.VRSpawn.groundSpotNearHeight(level, x, baseY, z);
                if (g != null) return g;
            }
        }
        BlockPos fallback = com.example.villagerecruits.util.VRSpawn.deploySpotAround(level,
                new BlockPos(center.m_123341_(), baseY, center.m_123343_()), 0.0, 0.0);
        return fallback != null ? fallback : new BlockPos(center.m_123341_(), baseY, center.m_123343_());
    }

    /**
     * Smallest horizontal squared distance from the point to any route node; an empty route
     * returns the largest double.
     */
    private static double nearestRouteDist2(List<BlockPos> route, double x, double z) {
        double bd = Double.MAX_VALUE;
        for (BlockPos p : route) {
            double d = horizDist2(p, x, z);
            if (d < bd) bd = d;
        }
        return bd;
    }

    /**
     * Measures from the block's centre (+0.5 on x and z) and ignores height.
     */
    private static double horizDist2(BlockPos p, double x, double z) {
        double dx = p.m_123341_() + 0.5 - x;
        double dz = p.m_123343_() + 0.5 - z;
        return dx * dx + dz * dz;
    }

    /**
     * Resets only the in-memory maps and sets; the persisted commander records are untouched, so
     * the next tick rebuilds the state from them.
     */
    public static void clearStatic() {
        MANAGED_GROUPS.clear();
        ARMY_MEMBERS.clear();
        HOOKED.clear();
    }
}
