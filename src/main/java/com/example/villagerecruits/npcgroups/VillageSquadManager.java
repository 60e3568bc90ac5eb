package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.util.OnCampaign;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Per-road squad patrolling. Every {@code squadRebuildInterval} ticks each village splits its
 * loaded garrison into one squad per LEAF of its built road network (bounded by soldiers, at
 * least one soldier each; with more roads than soldiers a squad covers several roads). The
 * village leader captains squad 0. In peace the captain walks his squad's road back and forth
 * and the squad follows him - only while a player is within {@code peacePatrolPlayerRange} of the
 * centre. When any squad member has an enemy, the rest of the squad takes it on: there is no
 * retreat, but an enemy past the chase leash ({@code chaseLeashFraction} of the garrison radius
 * from the centre) is dropped. With {@code squadDebug} on, each player is told by the village
 * closest to him every time one of its squad soldiers changes where it is heading. Villages whose movement is run by commanders, with fewer than
 * {@code squadMinSoldiersToSplit} soldiers or fewer than 2 leaf roads, have no squads.
 */
public final class VillageSquadManager {

    private static final int MOVE_INTERVAL = 10;
    private static final double SPEED = 0.9;
    private static final double FOLLOW_SQ = 8.0 * 8.0;
    private static final double WAYPOINT_REACHED_SQ = 3.0 * 3.0;

    private static final class Squad {
        final List<UUID> members = new ArrayList<>();
        final List<BlockPos> route = new ArrayList<>();
        UUID captain;
        int index;
        int dir = 1;
    }

    /** Squads per dimension, by village group id. */
    private static final Map<ResourceKey<Level>, Map<String, List<Squad>>> SQUADS = new HashMap<>();
    /** Soldier → the tip of his squad's road (his patrol zone). */
    private static final Map<UUID, BlockPos> ZONE = new ConcurrentHashMap<>();
    /** Soldier → where he was last sent (for the squadDebug messages). */
    private static final Map<UUID, String> HEADING = new ConcurrentHashMap<>();

    private VillageSquadManager() {}

    /** The patrol zone of the soldier's squad, or {@code null} when he is in none. */
    public static BlockPos squadZoneOf(UUID uuid) {
        return uuid == null ? null : ZONE.get(uuid);
    }

    public static void tick(ServerLevel level) {
        Map<String, List<Squad>> squads = SQUADS.computeIfAbsent(level.m_46472_(), k -> new HashMap<>());
        if (!VRConfig.COMMON.SQUADS_ENABLED.get()) {
            if (!squads.isEmpty()) {
                squads.values().forEach(VillageSquadManager::forget);
                squads.clear();
                HEADING.clear();
            }
            return;
        }
        long now = level.m_46467_();
        if (now % VRConfig.COMMON.SQUAD_REBUILD_INTERVAL.get() == 0) rebuild(level, squads);
        if (now % MOVE_INTERVAL == 0) move(level, squads);
    }

    private static void forget(List<Squad> list) {
        for (Squad s : list) s.members.forEach(ZONE::remove);
    }

    private static void rebuild(ServerLevel level, Map<String, List<Squad>> squads) {
        squads.values().forEach(VillageSquadManager::forget);
        squads.clear();
        int minToSplit = VRConfig.COMMON.SQUAD_MIN_SOLDIERS_TO_SPLIT.get();
        for (VillageNPCGroupManager.NPCGroup g : VillageNPCGroupManager.getAllGroups(level).values()) {
            if (g == null || g.isAttackGroup || g.patrolCenter == null) continue;
            if (VillageCommanderManager.managesGroup(g.groupID)) continue;
            if (!level.m_46749_(g.patrolCenter)) continue;

            List<AbstractRecruitEntity> soldiers = new ArrayList<>();
            for (UUID id : g.members) {
                Entity e = level.m_8791_(id);
                if (!(e instanceof AbstractRecruitEntity r) || !r.m_6084_()) continue;
                if (VillageNPCGroupManager.isNonSoldierRecruit(r) || OnCampaign.isAway(level, r)) continue;
                if (id.equals(g.leader)) soldiers.add(0, r);
                else soldiers.add(r);
            }
            List<List<BlockPos>> roads = new ArrayList<>();
            for (List<BlockPos> route : VillagePatrolRoads.leafRoutes(level, g.patrolCenter)) {
                if (route != null && route.size() >= 2) roads.add(route);
            }
            if (soldiers.size() < minToSplit || roads.size() < 2) continue;

            int n = Math.min(roads.size(), soldiers.size());
            List<Squad> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) list.add(new Squad());
            for (int i = 0; i < soldiers.size(); i++) list.get(i % n).members.add(soldiers.get(i).m_20148_());
            for (int i = 0; i < roads.size(); i++) list.get(i % n).route.addAll(roads.get(i));
            for (Squad s : list) {
                s.captain = s.members.get(0);
                BlockPos zone = s.route.get(s.route.size() - 1);
                for (UUID id : s.members) ZONE.put(id, zone);
            }
            squads.put(g.groupID, list);
        }
    }

    private static void move(ServerLevel level, Map<String, List<Squad>> squads) {
        double range = VRConfig.COMMON.SQUAD_PEACE_PATROL_PLAYER_RANGE.get();
        double leash = VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get() * VRConfig.COMMON.CHASE_LEASH_FRACTION.get();
        Map<String, VillageNPCGroupManager.NPCGroup> groups = VillageNPCGroupManager.getAllGroups(level);
        for (Map.Entry<String, List<Squad>> e : squads.entrySet()) {
            VillageNPCGroupManager.NPCGroup g = groups.get(e.getKey());
            if (g == null || g.patrolCenter == null) continue;
            boolean patrol = range <= 0 || playerNear(level, g.patrolCenter, range);
            for (Squad s : e.getValue()) {
                List<AbstractRecruitEntity> live = new ArrayList<>();
                LivingEntity enemy = null;
                for (UUID id : s.members) {
                    if (level.m_8791_(id) instanceof AbstractRecruitEntity r && r.m_6084_()
                            && !OnCampaign.isAway(level, r)) {
                        live.add(r);
                        LivingEntity t = r.m_5448_();
                        if (t != null && t.m_6084_() && beyond(t, g.patrolCenter, leash)) {
                            r.m_6710_(null); // past the chase leash: dropped, nobody is lured out after it
                            t = null;
                        }
                        if (enemy == null && t != null && t.m_6084_()) enemy = t;
                    }
                }
                if (live.isEmpty()) continue;
                if (enemy != null) {
                    // Contact: the whole squad engages.
                    for (AbstractRecruitEntity r : live) {
                        if (r.m_5448_() == null && FactionTargeting.isCombatTarget(r, enemy)) r.m_6710_(enemy);
                        if (r.m_5448_() != null) heading(level, g, r, "enemy " + r.m_5448_().m_7755_().getString());
                    }
                    continue;
                }
                if (patrol) walk(level, g, s, live);
            }
        }
    }

    private static void walk(ServerLevel level, VillageNPCGroupManager.NPCGroup g, Squad s, List<AbstractRecruitEntity> live) {
        AbstractRecruitEntity captain = null;
        for (AbstractRecruitEntity r : live) if (r.m_20148_().equals(s.captain)) captain = r;
        if (captain == null) {
            captain = live.get(0);
            s.captain = captain.m_20148_();
        }
        BlockPos w = s.route.get(s.index);
        double dx = w.m_123341_() + 0.5 - captain.m_20185_();
        double dz = w.m_123343_() + 0.5 - captain.m_20189_();
        if (dx * dx + dz * dz <= WAYPOINT_REACHED_SQ || captain.m_21573_().m_26571_()) {
            // Back and forth along the road.
            if (s.index + s.dir < 0 || s.index + s.dir >= s.route.size()) s.dir = -s.dir;
            s.index = Math.max(0, Math.min(s.route.size() - 1, s.index + s.dir));
            w = s.route.get(s.index);
            int y = VillagePatrolRoads.surfaceY(level, w.m_123341_(), w.m_123343_());
            if (y != Integer.MIN_VALUE) {
                captain.m_21573_().m_26519_(w.m_123341_() + 0.5, y, w.m_123343_() + 0.5, SPEED);
            }
        }
        heading(level, g, captain, "patrol waypoint " + s.index);
        for (AbstractRecruitEntity r : live) {
            if (r != captain) heading(level, g, r, "follow lead");
            if (r == captain || r.m_20280_(captain) <= FOLLOW_SQ) continue;
            r.m_21573_().m_26519_(captain.m_20185_(), captain.m_20186_(), captain.m_20189_(), SPEED);
        }
    }

    private static boolean beyond(Entity e, BlockPos center, double dist) {
        double dx = e.m_20185_() - center.m_123341_();
        double dz = e.m_20189_() - center.m_123343_();
        return dx * dx + dz * dz > dist * dist;
    }

    /** Records where the soldier is heading; on a change, squadDebug tells the players nearest this village. */
    private static void heading(ServerLevel level, VillageNPCGroupManager.NPCGroup g, AbstractRecruitEntity r, String where) {
        String before = HEADING.put(r.m_20148_(), where);
        if (where.equals(before) || !VRConfig.COMMON.SQUAD_DEBUG.get()) return;
        Component msg = Component.m_237113_("[squad " + g.groupID + "] " + r.m_7755_().getString() + ": "
                + (before == null ? "-" : before) + " -> " + where);
        Map<String, VillageNPCGroupManager.NPCGroup> groups = VillageNPCGroupManager.getAllGroups(level);
        for (ServerPlayer p : level.m_6907_()) {
            VillageNPCGroupManager.NPCGroup closest = null;
            double best = Double.MAX_VALUE;
            for (VillageNPCGroupManager.NPCGroup o : groups.values()) {
                if (o == null || o.isAttackGroup || o.patrolCenter == null) continue;
                double d = p.m_20238_(Vec3.m_82539_(o.patrolCenter));
                if (d < best) {
                    best = d;
                    closest = o;
                }
            }
            if (closest == g) p.m_213846_(msg);
        }
    }

    private static boolean playerNear(ServerLevel level, BlockPos center, double range) {
        double r2 = range * range;
        for (ServerPlayer p : level.m_6907_()) {
            double dx = p.m_20185_() - center.m_123341_();
            double dz = p.m_20189_() - center.m_123343_();
            if (dx * dx + dz * dz <= r2) return true;
        }
        return false;
    }
}
