package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.FieldArmyData;
import com.example.villagerecruits.economy.VillageSpecialization;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.PlayerAutoOrders;
import com.example.villagerecruits.faction.PlayerVillagePermissions;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.intel.IntelData;
import com.example.villagerecruits.intel.IntelState;
import com.example.villagerecruits.npcgroups.FieldArmyManager;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.world.RecruitsGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server side snapshot for the leader panel. {@link #build} gathers what the
 * client card needs for one village: whether the viewer leads that faction, which
 * auto orders are switched on, the hire offers and the viewer's groups, online
 * faction members with their rights, the wars this village faction could open,
 * its specialisation and its field army.
 */
public final class LeaderPanel {

    public static final int REL_NEUTRAL = 0;
    public static final int REL_ALLY = 1;
    public static final int REL_ENEMY = 2;

    private LeaderPanel() {
    }

    /** One online faction member and the rights granted to them at this village. */
    public record Member(UUID id, String name, boolean mayBreak, boolean mayOpenChests) {
    }

    /** A recruits group the player owns. */
    public record Group(String id, String name, int size) {
    }

    /**
     * {@code intel} is the best knowledge state this village's faction holds over
     * any center of the target faction; name and relation stay blank and neutral
     * while it is unknown. {@code distance} is measured to the nearest center and
     * is {@code -1} when none is found.
     */
    public record WarTarget(String factionId, String name, int relation, int intel, int distance) {
    }

    public record Data(
            BlockPos center,
            String villageName,
            String leaderName,
            boolean playerFaction,
            boolean factionLeader,
            boolean autoAttack,
            boolean autoExpand,
            boolean hireEnabled,
            boolean rebelEnabled,
            List<Member> members,
            List<LeaderHireManager.Offer> offers,
            List<Group> groups,
            List<WarTarget> warTargets,
            /** The configured cap of recruits per purchase. */
            int hireMaxPerPurchase,
            /**
             * Label of the village's effective specialisation, and whether the
             * leader may choose a specialisation right now.
             */
            String villageType,
            boolean specializationChoice,
            /** Whether the port choice is open to this village. */
            boolean portEligible,
            /**
             * Field army snapshot: troops that can be sent, the army's size
             * including incoming reinforcements, and its state label
             * ("No army" when there is none).
             */
            int armySendable,
            int armySize,
            String armyState) {
    }

    public static Data build(ServerPlayer viewer, BlockPos center, String leaderName) {
        if (viewer == null || center == null || !VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) {
            return null;
        }
        ServerLevel level = viewer.m_284548_();
        VillageFaction faction = VillageFactionManager.getFactionForPlayer(viewer);
        if (faction == null) {
            return null;
        }

        boolean playerFaction = PlayerBuildConsent.isPlayerFaction(faction.id);
        boolean factionLeader = playerFaction
                && LeaderInteractionManager.isFactionLeader(viewer, faction.id);
        boolean autoAttack = false;
        boolean autoExpand = false;
        List<Member> members = new ArrayList<>();
        if (factionLeader) {
            autoAttack = PlayerAutoOrders.isAttackEnabled(level, center);
            autoExpand = PlayerAutoOrders.isExpandEnabled(level, center);
            members = onlineMembers(level, faction.id, viewer.m_20148_(), center);
        }

        boolean hireEnabled = VRConfig.COMMON.LEADER_HIRE_ENABLED.get();
        boolean rebelEnabled = VRConfig.COMMON.LEADER_REBEL_ENABLED.get();
        List<LeaderHireManager.Offer> offers = hireEnabled
                ? LeaderHireManager.offersFor(viewer, center) : List.of();
        List<Group> groups = hireEnabled ? playerGroups(viewer) : List.of();

        List<WarTarget> targets = new ArrayList<>();
        if (!playerFaction) {
            for (String other : LeaderInteractionManager.warCandidates(viewer, center)) {
                int intel = intelOn(level, faction.id, other);
                boolean known = intel > IntelState.UNKNOWN.ordinal();
                targets.add(new WarTarget(other,
                        known ? nameOf(level, other) : "",
                        known ? relationTo(faction.id, other) : REL_NEUTRAL,
                        intel,
                        distanceTo(level, center, other)));
            }
        }
        // Field army of this village, only reported to faction leaders.
        int armySendable = factionLeader ? FieldArmyManager.sendable(level, faction, center) : 0;
        FieldArmyData.Army army = factionLeader
                ? FieldArmyManager.armyForVillage(level, faction.id, center) : null;
        int armySize = army == null ? 0
                : army.party.size() + army.reinforcements.stream().mapToInt(r -> r.party.size()).sum();
        String armyState = army == null ? "No army"
                : army.state.name().toLowerCase().replace('_', ' ');

        return new Data(center, nameOf(level, faction.id), leaderName, playerFaction, factionLeader,
                autoAttack, autoExpand, hireEnabled, rebelEnabled, members, offers, groups, targets,
                VRConfig.COMMON.LEADER_HIRE_MAX_PER_PURCHASE.get(),
                VillageSpecialization.effective(level, faction, center).label,
                factionLeader && VillageSpecialization.choiceAvailable(level, faction, center),
                VillageSpecialization.portChoiceEligible(level, center),
                armySendable, armySize, armyState);
    }

    private static List<Group> playerGroups(ServerPlayer viewer) {
        List<Group> out = new ArrayList<>();
        try {
            for (RecruitsGroup g : RecruitEvents.recruitsGroupsManager
                    .getPlayerGroups(viewer)) {
                out.add(new Group(g.getUUID().toString(), g.getName(), g.getSize()));
            }
        } catch (Throwable ignored) {
            // group storage unavailable; no groups are listed
        }
        return out;
    }

    /**
     * Online members of the faction, excluding the viewing leader, found by
     * scanning the server player list. The rights shown are those stored for
     * this village's center.
     */
    private static List<Member> onlineMembers(
            ServerLevel level, String factionId, UUID exclude, BlockPos center) {
        List<Member> out = new ArrayList<>();
        if (factionId == null) {
            return out;
        }
        long centerKey = VillageFaction.centerKey(center);
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            if (p.m_20148_().equals(exclude) || p.m_5647_() == null
                    || !factionId.equals(p.m_5647_().m_5758_())) {
                continue;
            }
            out.add(new Member(
                    p.m_20148_(), p.m_36316_().getName(),
                    PlayerVillagePermissions.isBreakGranted(level, factionId, centerKey, p.m_20148_()),
                    PlayerVillagePermissions.isChestGranted(level, factionId, centerKey, p.m_20148_())));
        }
        return out;
    }

    /**
     * Straight line distance on the stored claim centers, {@code -1} when no
     * center of the target is found or the lookup fails.
     */
    private static int distanceTo(ServerLevel level, BlockPos from, String targetFactionId) {
        if (from == null) {
            return -1;
        }
        double best = Double.MAX_VALUE;
        try {
            for (BlockPos c : VillageClaimIntegration
                    .getCentersForFaction(level, targetFactionId)) {
                if (c == null) {
                    continue;
                }
                double dx = c.m_123341_() - from.m_123341_();
                double dz = c.m_123343_() - from.m_123343_();
                double d = dx * dx + dz * dz;
                if (d < best) {
                    best = d;
                }
            }
        } catch (Throwable ignored) {
            return -1;
        }
        return best == Double.MAX_VALUE ? -1 : (int) Math.round(Math.sqrt(best));
    }

    private static int relationTo(String mine, String theirs) {
        if (FactionTargeting.allied(mine, theirs)) {
            return REL_ALLY;
        }
        if (FactionTargeting.atWar(mine, theirs)) {
            return REL_ENEMY;
        }
        return REL_NEUTRAL;
    }

    /**
     * Best knowledge this village's faction holds over any claim of the target
     * faction.
     */
    private static int intelOn(ServerLevel level, String observer, String targetFactionId) {
        int best = IntelState.UNKNOWN.ordinal();
        try {
            for (BlockPos c : VillageClaimIntegration
                    .getCentersForFaction(level, targetFactionId)) {
                if (c == null) {
                    continue;
                }
                int s = IntelData.stateOf(observer,
                        VillageFaction.centerKey(c)).ordinal();
                if (s > best) {
                    best = s;
                }
            }
        } catch (Throwable ignored) {
        }
        return best;
    }

    private static String nameOf(ServerLevel level, String factionId) {
        return VillageAnnouncer
                .factionDisplayName(level, factionId).getString();
    }

    /**
     * The claimed center of the viewer's own faction closest to {@code probe}
     * within 64 blocks, or null when there is none.
     */
    public static BlockPos ownCenterNear(ServerPlayer viewer, BlockPos probe) {
        if (viewer == null || probe == null) {
            return null;
        }
        VillageFaction faction = VillageFactionManager.getFactionForPlayer(viewer);
        if (faction == null) {
            return null;
        }
        BlockPos best = null;
        double bestSq = 64.0 * 64.0;
        for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (c == null) {
                continue;
            }
            double dx = c.m_123341_() - probe.m_123341_();
            double dz = c.m_123343_() - probe.m_123343_();
            double d = dx * dx + dz * dz;
            if (d <= bestSq) {
                bestSq = d;
                best = c;
            }
        }
        return best;
    }
}
