package com.example.villagerecruits.structures.workers;

import com.example.villagerecruits.data.PlayerBuildConsentSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.RoadGenScheduler;
import com.example.villagerecruits.structures.RoadPlacer;
import com.example.villagerecruits.structures.RoadScheduler;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.ConnectorAudit;
import com.example.villagerecruits.structures.cityplan.RoadSegment;
import com.talhanation.recruits.ClaimEvents;
import com.talhanation.recruits.world.RecruitsClaim;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Per-village switch that decides whether this mod builds anything in it.
 *
 * <ul>
 *   <li>An AI faction's village is built in without a switch.</li>
 *   <li>A player faction's village is built in only after it has been opted in.</li>
 *   <li>Land claimed by another faction is never built on.</li>
 * </ul>
 */
public final class PlayerBuildConsent {

    private PlayerBuildConsent() {}

    /** Centre keys of player villages that have been opted in; persisted through the save data. */
    public static final Set<Long> ENABLED = new HashSet<>();

    /** Is this a faction we do not run, i.e. does it need to opt in before we build? */
    public static boolean isPlayerFaction(String factionId) {
        return factionId != null && !VillageFactionManager.isAiVillageFaction(factionId);
    }

    /** May this mod place anything in {@code center} right now? */
    public static boolean allowsBuilding(ServerLevel level, VillageFaction faction, BlockPos center) {
        if (faction == null || center == null) return false;

        // Ground claimed by another faction is never building land for this one.
        String owner = claimOwner(center);
        if (owner != null && !owner.equals(faction.id)) return false;

        if (!isPlayerFaction(faction.id)) return true;
        return isEnabled(level, center);
    }

    /**
     * May ground around {@code center} be worked for roads? Claimed or known player villages need
     * consent; AI villages and unknown centres are allowed.
     */
    public static boolean allowsRoadWork(ServerLevel level, BlockPos center) {
        if (level == null) return false;
        // Without a center there is no area to judge.
        if (center == null) return true;

        String owner = claimOwner(center);
        if (owner != null) {
            if (!isPlayerFaction(owner)) return true;        // an AI faction's claim
            return isEnabled(level, center);                 // a player claim needs consent
        }

        long key = VillageFaction.centerKey(center);
        for (VillageFaction vf : VillageFactionManager.getAllFactions()) {
            for (BlockPos known : VillageFactionManager.getAllCentersOfFaction(vf)) {
                if (known != null && VillageFaction.centerKey(known) == key) {
                    if (!isPlayerFaction(vf.id)) return true;    // an AI village
                    return isEnabled(level, center);             // a player village needs consent
                }
            }
        }
        return true;
    }

    /** The Recruits faction that holds the claim at {@code pos}, or {@code null} if none. */
    private static String claimOwner(BlockPos pos) {
        if (ClaimEvents.recruitsClaimManager == null) return null;
        RecruitsClaim c = ClaimEvents.recruitsClaimManager.getClaim(new ChunkPos(pos));
        return c != null && !c.isRemoved ? c.getOwnerFactionStringID() : null;
    }

    /**
     * May a road column be laid at {@code pos}? Denied when the column lies in a player faction's
     * claim, unless the road's village is opted in and belongs to that same faction.
     */
    public static boolean allowsRoadColumn(ServerLevel level, BlockPos roadCenter, BlockPos pos) {
        String owner = claimOwner(pos);
        if (owner == null || !isPlayerFaction(owner)) return true;   // AI land or unclaimed
        if (roadCenter == null || !isEnabled(level, roadCenter)) return false;

        String roadOwner = claimOwner(roadCenter);
        if (roadOwner != null) return owner.equals(roadOwner);
        // Unclaimed road centre: only a known village of the column's owner qualifies.
        for (VillageFaction vf : VillageFactionManager.getAllFactions()) {
            if (owner.equals(vf.id) && VillageFactionManager.isKnownCenterOfFaction(vf, roadCenter)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEnabled(ServerLevel level, BlockPos center) {
        if (center == null) return false;
        PlayerBuildConsentSaveData.get(level); // make sure ENABLED is bound to this world's save
        return ENABLED.contains(VillageFaction.centerKey(center));
    }

    /**
     * Opt {@code center} in or out. Opting out also cancels the village's scheduled and pending
     * road work.
     */
    public static void set(ServerLevel level, BlockPos center, boolean on) {
        if (center == null) return;
        PlayerBuildConsentSaveData data = PlayerBuildConsentSaveData.get(level);
        long key = VillageFaction.centerKey(center);
        boolean changed = on ? ENABLED.add(key) : ENABLED.remove(key);
        if (changed) data.m_77762_();

        if (on) return;

        RoadGenScheduler.cancelFor(center);
        RoadScheduler.cancelFor(center);
        RoadPlacer.cancelFor(center);
        CityPlan plan = CityPlanManager.getByCenter(center);
        boolean withdrew = false;
        for (RoadSegment rs : plan != null ? plan.roads : java.util.Collections.<RoadSegment>emptyList()) {
            if (rs != null && rs.placePending) { rs.laidComplete = false; withdrew = true; }
        }
        if (plan != null) ConnectorAudit.invalidate(plan);
        if (withdrew) CityPlanManager.markDirtyExternal(level);
    }
}
