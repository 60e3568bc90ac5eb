/*
 * Sends part of a village garrison to attack an enemy village centre. createAttackGroup checks
 * that the target is the defender's claim centre, finds the attacker's garrison group, keeps the
 * members DeployEligibility allows to march, and sizes the party from a commanded amount or a
 * random configured share. It then applies the elite quota, may add reinforcements from the
 * faction's other villages, prepares equipment and adds commanders. deployAttackers then spreads
 * the soldiers on an arc around the target, tags and teleports them. explainAttackRefusal,
 * deployableNow and estimateAttackerCount repeat the sizing rules without changing anything, to
 * give players reasons and counts; the remaining query methods return fixed values.
 */
package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.battles.BattleManager;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.command.FieldCaptain;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.convoy.ConvoyParty;
import com.example.villagerecruits.diplomacy.AttackLockManager;
import com.example.villagerecruits.events.AttackGoalEvents;
import com.example.villagerecruits.events.VillageRecruitEvolution;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.food.FoodRetreat;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Holds no state of its own: every method is static, and party membership lives in the village
 * groups and in each recruit's persistent data.
 */
public class AttackGroupManager {

    /**
     * Radius passed to every findVillageGroupNear call here, so create, explain and estimate all
     * resolve the same garrison for a given centre.
     */
    private static final double GROUP_LOOKUP_RADIUS = 64.0;
    /**
     * Vertical range handed to groundSpotNearHeight around the defender centre's height.
     */
    private static final int VERTICAL_SEARCH = 8;
    /**
     * How far VRSpawn.searchOutward may look from an arc point when no ground was found there and
     * no beachhead exists yet.
     */
    private static final int LAND_SEARCH_RADIUS = 48;
    // Default radius around the enemy village centre for attacker spawn points
    private static final double ATTACKER_SPAWN_RADIUS = 100.0;

    /**
     * Defaults to no reinforcements and no commanded amount, so the random configured share
     * applies.
     */
    public static VillageNPCGroupManager.NPCGroup createAttackGroup(ServerLevel level,
                                                                     VillageFaction attacker,
                                                                     BlockPos attackerCenter,
                                                                     VillageFaction defender,
                                                                     BlockPos defenderCenter) {
        return createAttackGroup(level, attacker, attackerCenter, defender, defenderCenter, false, 0);
    }

    /**
     * Keeps the reinforce choice and leaves the amount uncommanded.
     */
    public static VillageNPCGroupManager.NPCGroup createAttackGroup(ServerLevel level,
                                                                     VillageFaction attacker,
                                                                     BlockPos attackerCenter,
                                                                     VillageFaction defender,
                                                                     BlockPos defenderCenter,
                                                                     boolean reinforce) {
        return createAttackGroup(level, attacker, attackerCenter, defender, defenderCenter, reinforce, 0);
    }

    /**
     * Picks attackers from the village garrison near attackerCenter (optionally
     * topped up with reinforcements from the faction's other nearby villages) and
     * sends them to the enemy village centre. No group object is created; always
     * returns null.
     */
    public static VillageNPCGroupManager.NPCGroup createAttackGroup(ServerLevel level,
                                                                     VillageFaction attacker,
                                                                     BlockPos attackerCenter,
                                                                     VillageFaction defender,
                                                                     BlockPos defenderCenter,
                                                                     boolean reinforce,
                                                                     int commandedAmount) {
        // Refusal returns null, the same value as a successful dispatch, so callers cannot tell
        // the two apart from the result.
        if (attacker == null || defender == null || attackerCenter == null || defenderCenter == null) return null;

        String ownerAtDefCenter = VillageClaimIntegration.getFactionIdAtClaimCenter(level, defenderCenter);
        // An unclaimed centre or one owned by another faction stops the order before anything is
        // touched.
        if (ownerAtDefCenter == null || !ownerAtDefCenter.equals(defender.id)) return null;

        VillageNPCGroupManager.NPCGroup mainGroup = VillageNPCGroupManager.findVillageGroupNear(
                level, attacker.id, attackerCenter, GROUP_LOOKUP_RADIUS);
        if (mainGroup == null || mainGroup.members.isEmpty()) return null;

        // How many attack: the commanded amount if one is given, otherwise a
        // random configured share of the garrison.
        List<UUID> recruits = DeployEligibility.filterDeployable(level, mainGroup.members, mainGroup.leader);
        // With the leader and held-back members removed, an empty list means nobody marches.
        if (recruits.isEmpty()) return null;
        int count;
        if (commandedAmount > 0) {
            // The reserve applies only when reinforcements are allowed. With 10 deployable, a
            // minimum garrison of 4 and a command for 8: originAvail is 6, so count is 6 and
            // reinforcements may supply the other 2.
            int reserve = reinforce ? VRConfig.COMMON.ATTACK_MIN_GARRISON.get().intValue() : 0;
            int originAvail = Math.max(0, recruits.size() - reserve);
            // If the reserve would leave nobody (3 deployable, reserve 4), it is waived and all 3
            // may go.
            if (originAvail == 0) originAvail = recruits.size();
            count = Math.min(commandedAmount, originAvail);
        } else {
            int minAttackers = VRConfig.COMMON.ATTACK_MIN_ATTACKERS.get().intValue();
            double minFrac = (VRConfig.COMMON.ATTACK_PARTY_MIN_FRACTION.get().doubleValue());
            // Raising maxFrac to at least minFrac keeps the random range from being negative.
            double maxFrac = Math.max(minFrac, (VRConfig.COMMON.ATTACK_PARTY_MAX_FRACTION.get().doubleValue()));
            // Below the configured minimum the whole deployable garrison goes.
            if (recruits.size() < minAttackers) {
                count = recruits.size();
            } else {
                // With 20 recruits, fractions 0.3 and 0.5 and a draw of 0.5, factor is 0.4 and
                // count is 8, then raised to minAttackers if lower and capped at 20.
                double factor = minFrac + level.f_46441_.m_188500_() * (maxFrac - minFrac);
                count = Math.max(minAttackers, (int) (recruits.size() * factor));
                count = Math.min(count, recruits.size());
            }
        }

        // Shuffling first means the elite quota chooses among recruits in random order rather than
        // in group order.
        Collections.shuffle(recruits, new Random());
        int siegeMax = (VRConfig.COMMON.SIEGE_ELITE_MAX.get());
        // The elite minimum is clamped through EliteQuota.clampMin against the maximum before
        // selection.
        int siegeMin = EliteQuota.clampMin((VRConfig.COMMON.SIEGE_ELITE_MIN.get()), siegeMax);
        List<UUID> selected = EliteQuota.select(level, recruits, count, siegeMin, siegeMax);

        // Reinforcements from the faction's other nearby villages.
        if (reinforce) {
            // The main group's id is passed so its own members are never counted twice as
            // reinforcements.
            List<UUID> extra = gatherReinforcements(level, attacker.id, attackerCenter, mainGroup.groupID);
            if (commandedAmount > 0) {
                // Commanded orders take only the shortfall: selected 6 of a commanded 8 gives need
                // 2, so 5 available reinforcements are trimmed to 2. With need 0 or less, none are
                // added.
                int need = commandedAmount - selected.size();
                if (need > 0) {
                    if (extra.size() > need) extra = new ArrayList<>(extra.subList(0, need));
                    selected.addAll(extra);
                }
            } else {
                // Without a commanded amount every gathered reinforcement joins.
                selected.addAll(extra);
            }
        }

        // Prepare the selected recruits for deployment; drop any that end up having to stay home.
        if ((VRConfig.COMMON.ATTACK_EQUIP_ON_DEPLOY.get())) {
            // prepareForDeploy returns the id to deploy, which may differ from the input; a null
            // result, or an entity that now stays home, is dropped.
            List<UUID> ready = new ArrayList<>(selected.size());
            for (UUID id : selected) {
                UUID out = VillageRecruitEvolution.prepareForDeploy(level, attacker, id);
                if (out == null || DeployEligibility.staysHome(level, out)) continue;
                ready.add(out);
            }
            selected = ready;
        }

        // Commanders were removed by filterDeployable when excluded; when they are allowed, the
        // configured number is picked separately here.
        int wantCmd = DeployEligibility.commandersMayDeploy() ? (VRConfig.COMMON.BATTLE_COMMANDERS_JOINING.get()) : 0;
        if (wantCmd > 0) {
            VillageNPCGroupManager.NPCGroup homeGroup = VillageNPCGroupManager.findVillageGroupNear(
                    level, attacker.id, attackerCenter, GROUP_LOOKUP_RADIUS);
            // Commanders are appended after the commanded-amount trimming and after preparation,
            // so the party can exceed commandedAmount by up to wantCmd.
            selected.addAll(BattleManager.pickCommanders(level, attackerCenter, homeGroup, wantCmd));
        }

        deployAttackers(level, attacker.id, selected, defenderCenter);
        return null;
    }

    /**
     * Explains, in a player-facing sentence, why an order to attack from a given
     * village cannot be dispatched right now—or returns null when it can.
     */
    public static String explainAttackRefusal(ServerLevel level,
                                              VillageFaction attacker, BlockPos attackerCenter,
                                              VillageFaction defender, BlockPos defenderCenter,
                                              boolean reinforce, int commandedAmount) {
        if (level == null || attacker == null || defender == null
                || attackerCenter == null || defenderCenter == null) {
            return "Something is wrong with that order.";
        }

        // Same claim check as createAttackGroup, so a refusal here matches a silent refusal there.
        String ownerAtDefCenter = VillageClaimIntegration.getFactionIdAtClaimCenter(level, defenderCenter);
        if (ownerAtDefCenter == null || !ownerAtDefCenter.equals(defender.id)) {
            return "We cannot march on that: it is not the heart of their territory.";
        }

        // A positive value is the number of ticks the lock on this centre still holds against this
        // attacker; it is formatted for the message.
        long locked = AttackLockManager.lockLeft(defenderCenter, attacker.id, level.m_46467_());
        if (locked > 0L) {
            return "Another faction is already storming that village. We may march on it in "
                    + BattleManager.formatTicks(locked) + ".";
        }

        VillageNPCGroupManager.NPCGroup mainGroup = VillageNPCGroupManager.findVillageGroupNear(
                level, attacker.id, attackerCenter, GROUP_LOOKUP_RADIUS);
        if (mainGroup == null || mainGroup.members.isEmpty()) {
            return "That village has no garrison to send.";
        }

        // countHeldBack counts only loaded recruits, so this figure can be smaller than the
        // members actually filtered out below.
        int heldBack = DeployEligibility.countHeldBack(level, mainGroup.members, mainGroup.leader);
        List<UUID> recruits = DeployEligibility.filterDeployable(level, mainGroup.members, mainGroup.leader);
        if (recruits.isEmpty()) {
            return heldBack > 0
                    ? "Nobody there may march: " + heldBack
                    + " of them hold their posts (commanders, nomads, horsemen, factory guards) and the leader stays."
                    : "Only our leader is there \u2014 there is nobody to send.";
        }

        // Counts deployable recruits whose entity is found in the level and passes the m_21224_
        // check.
        int loaded = 0;
        for (UUID id : recruits) {
            net.minecraft.world.entity.Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity r && !r.m_21224_()) loaded++;
        }
        // The reserve is reported only; with reinforce off it is 0.
        int reserve = reinforce ? VRConfig.COMMON.ATTACK_MIN_GARRISON.get().intValue() : 0;
        String held = heldBack > 0 ? ", " + heldBack + " hold their posts" : "";

        // Every deployable recruit is unloaded or fails the check, so nobody can be moved until
        // the village is visited.
        if (loaded <= 0) {
            return "Our soldiers there are too far away to muster (" + recruits.size()
                    + " on the rolls" + held + ", none of them awake). Go to the village and order it again.";
        }
        // deployableNow repeats the group lookup and sizing; zero means the reserve or the loaded
        // count leaves nothing to send.
        if (deployableNow(level, attacker, attackerCenter, reinforce, commandedAmount) <= 0) {
            return "We have too few soldiers to spare: " + recruits.size() + " on the rolls" + held
                    + ", " + loaded + " able to march, and " + reserve + " must hold the village.";
        }
        // Null means the order may be dispatched.
        return null;
    }

    /**
     * The runtime counterpart to {@link #estimateAttackerCount}: the estimate capped
     * by how many deployable recruits are currently loaded and alive. 0 means no
     * order can be formed.
     */
    public static int deployableNow(ServerLevel level, VillageFaction attacker,
                                    BlockPos attackerCenter, boolean reinforce, int commandedAmount) {
        // Missing inputs count as nothing deployable.
        if (level == null || attacker == null || attackerCenter == null) return 0;
        VillageNPCGroupManager.NPCGroup g = VillageNPCGroupManager.findVillageGroupNear(
                level, attacker.id, attackerCenter, GROUP_LOOKUP_RADIUS);
        if (g == null) return 0;
        int loaded = 0;
        for (UUID id : DeployEligibility.filterDeployable(level, g.members, g.leader)) {
            net.minecraft.world.entity.Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity r && !r.m_21224_()) loaded++;
        }
        // An estimate of 8 with only 5 loaded recruits in the main group gives 5; loaded
        // reinforcements in other villages are not counted in this cap.
        return Math.min(loaded, estimateAttackerCount(level, attacker, attackerCenter, reinforce, commandedAmount));
    }

    public static int estimateAttackerCount(ServerLevel level,
                                            VillageFaction attacker, BlockPos attackerCenter,
                                            boolean reinforce, int commandedAmount) {
        // Unlike createAttackGroup there is no claim check here; only the attacker side is sized.
        if (attacker == null || attackerCenter == null) return 0;
        VillageNPCGroupManager.NPCGroup mainGroup = VillageNPCGroupManager.findVillageGroupNear(
                level, attacker.id, attackerCenter, GROUP_LOOKUP_RADIUS);
        if (mainGroup == null || mainGroup.members.isEmpty()) return 0;

        // Same rules as createAttackGroup, using the midpoint share instead of a random one.
        List<UUID> recruits = DeployEligibility.filterDeployable(level, mainGroup.members, mainGroup.leader);
        if (recruits.isEmpty()) return 0;
        int count;
        if (commandedAmount > 0) {
            int reserve = reinforce ? VRConfig.COMMON.ATTACK_MIN_GARRISON.get().intValue() : 0;
            int originAvail = Math.max(0, recruits.size() - reserve);
            if (originAvail == 0) originAvail = recruits.size();
            count = Math.min(commandedAmount, originAvail);
        } else {
            int minAttackers = VRConfig.COMMON.ATTACK_MIN_ATTACKERS.get().intValue();
            double minFrac = (VRConfig.COMMON.ATTACK_PARTY_MIN_FRACTION.get().doubleValue());
            double maxFrac = Math.max(minFrac, (VRConfig.COMMON.ATTACK_PARTY_MAX_FRACTION.get().doubleValue()));
            if (recruits.size() < minAttackers) {
                count = recruits.size();
            } else {
                // The midpoint replaces the random draw: 20 recruits with fractions 0.3 and 0.5
                // gives 20 * 0.4 = 8.
                count = Math.max(minAttackers, (int) (recruits.size() * ((minFrac + maxFrac) / 2.0)));
                count = Math.min(count, recruits.size());
            }
        }

        if (reinforce) {
            // Only the size of the gathered list matters, so the shuffle inside
            // gatherReinforcements does not affect the estimate.
            int extra = gatherReinforcements(level, attacker.id, attackerCenter, mainGroup.groupID).size();
            if (commandedAmount > 0) {
                // Reinforcements fill only up to the commanded amount: count 6, commanded 8, 5
                // extra adds 2.
                int need = commandedAmount - count;
                if (need > 0) {
                    count += Math.min(extra, need);
                }
            } else {
                count += extra;
            }
        }
        // Elite quota, preparation drops and commanders are not reflected in this figure.
        return count;
    }

    /**
     * Pulls spare soldiers from the faction's nearby *other* villages so the
     * attack is assembled from several strongholds instead of emptying the main
     * one. Only villages within ATTACK_REINFORCE_RADIUS of the muster point
     * contribute, and each keeps at least ATTACK_MIN_GARRISON at home.
     */
    private static List<UUID> gatherReinforcements(ServerLevel level, String factionID,
                                                   BlockPos attackerCenter, String mainGroupID) {
        List<UUID> out = new ArrayList<>();
        // Returns an empty list when reinforcement is switched off in config.
        if (!(VRConfig.COMMON.ATTACK_REINFORCE_ENABLED.get())) return out;
        // Other villages of the same faction are recognised by this group id prefix.
        String prefix = factionID + "_center_";
        double radius = (VRConfig.COMMON.ATTACK_REINFORCE_RADIUS.get().intValue());
        // The squared radius is compared with the result of m_123331_, so no square root is taken
        // per group.
        double radiusSq = radius * radius;
        int minGarrison = VRConfig.COMMON.ATTACK_MIN_GARRISON.get().intValue();
        double fraction = (VRConfig.COMMON.ATTACK_REINFORCE_FRACTION.get());

        for (VillageNPCGroupManager.NPCGroup g : VillageNPCGroupManager.getAllGroups(level).values()) {
            if (g == null || g.groupID == null) continue;
            // Skips groups of other factions and the main garrison itself.
            if (!g.groupID.startsWith(prefix) || g.groupID.equals(mainGroupID)) continue;
            // Groups without a patrol centre cannot be placed and never contribute.
            if (g.patrolCenter == null || g.patrolCenter.m_123331_(attackerCenter) > radiusSq) continue;
            List<UUID> avail = DeployEligibility.filterDeployable(level, g.members, g.leader);
            // Members at or below the minimum garrison stay, so a village with 4 deployable and a
            // minimum of 4 gives nobody.
            int spare = avail.size() - minGarrison;
            if (spare <= 0) continue;
            int take = (int) Math.ceil(spare * fraction);
            // With 10 deployable, minimum 4 and fraction 0.25: spare 6, ceil(1.5) = 2. Any village
            // with spare soldiers gives at least 1, and never more than its spare.
            take = Math.max(1, Math.min(take, spare));
            // Which spare soldiers leave is random per call.
            Collections.shuffle(avail, new Random());
            out.addAll(avail.subList(0, take));
        }
        return out;
    }

    /**
     * Deploys an already picked set of soldiers as attackers: each member is
     * removed from its group, released from its commander and teleported to a
     * start position around the enemy centre.
     */
    public static void deployAsAttackers(ServerLevel level,
                                         String factionID,
                                         List<UUID> attackers,
                                         BlockPos defenderCenter) {
        // Uses the default start radius of 100 blocks.
        deployAsAttackers(level, factionID, attackers, defenderCenter, ATTACKER_SPAWN_RADIUS);
    }

    /**
     * Same, but with a configurable start radius around the enemy centre.
     */
    public static void deployAsAttackers(ServerLevel level,
                                         String factionID,
                                         List<UUID> attackers,
                                         BlockPos defenderCenter,
                                         double spawnRadius) {
        if (level == null || factionID == null || attackers == null || defenderCenter == null) return;
        // Copying protects the caller's list, since deployAttackers removes convoy members from
        // the list it receives.
        deployAttackers(level, factionID, new ArrayList<>(attackers), defenderCenter, spawnRadius);
    }

    private static void deployAttackers(ServerLevel level,
                                         String factionID,
                                         List<UUID> attackers,
                                         BlockPos defenderCenter) {
        deployAttackers(level, factionID, attackers, defenderCenter, ATTACKER_SPAWN_RADIUS);
    }

    private static void deployAttackers(ServerLevel level,
                                         String factionID,
                                         List<UUID> attackers,
                                         BlockPos defenderCenter,
                                         double spawnRadius) {
        // Nothing to place; no captain is appointed.
        if (attackers.isEmpty()) return;

        // Convoy escorts never join an assault.
        attackers.removeIf(id -> {
            net.minecraft.world.entity.Entity e = level.m_8791_(id);
            // Ids with no loaded entity are kept here; they are skipped later when placing.
            return e != null && ConvoyParty.isConvoyMember(e);
        });
        if (attackers.isEmpty()) return;

        // Appoint a field captain from those actually marching.
        List<AbstractRecruitEntity> party = new ArrayList<>(attackers.size());
        // Only loaded recruits passing the m_21224_ check join the captain's party, and they are
        // tagged as attackers before the appointment.
        for (UUID id : attackers) {
            net.minecraft.world.entity.Entity pe = level.m_8791_(id);
            if (pe instanceof AbstractRecruitEntity pr && !pr.m_21224_()) {
                pr.getPersistentData().m_128379_("VR_Attacker", true);
                party.add(pr);
            }
        }
        FieldCaptain.appoint(level, factionID, party);

        double baseRadius = spawnRadius;
        // A 60-degree arc centred on a random direction, so each attack arrives from a different
        // side.
        double arcWidth = Math.PI / 3.0;
        double baseAngle = level.f_46441_.m_188500_() * Math.PI * 2;
        // n counts every id, including unloaded ones skipped below, so arc slots keep their
        // spacing by list index.
        int n = attackers.size();
        // The last land spot found becomes the beachhead that later soldiers are
        // seeded around. If the outward search finds no land at all, further
        // searches are skipped for the rest of the party.
        BlockPos beachhead = null;
        boolean noLandHere = false;
        // The first soldier placed without land anchors the others that also get
        // no land, so they are spread around the same point.
        BlockPos waterAnchor = null;
        for (int i = 0; i < n; i++) {
            UUID id = attackers.get(i);
            net.minecraft.world.entity.Entity e = level.m_8791_(id);
            if (!(e instanceof AbstractRecruitEntity recruit)) continue;
            if (recruit.m_21224_()) continue;

            double angle;
            if (n == 1) {
                angle = baseAngle;
            } else {
                // With n = 4 the slots sit at -30, -10, +10 and +30 degrees from the base angle.
                angle = baseAngle - arcWidth / 2.0 + (i / (double) (n - 1)) * arcWidth;
            }
            angle += (level.f_46441_.m_188500_() - 0.5) * 0.08;
            // Small random jitter on angle and radius keeps soldiers off exact, repeated arc
            // points.
            double radius = baseRadius + (level.f_46441_.m_188500_() - 0.5) * 1.5;
            int tx = defenderCenter.m_123341_() + (int) Math.round(Math.cos(angle) * radius);
            int tz = defenderCenter.m_123343_() + (int) Math.round(Math.sin(angle) * radius);

            // Ground is searched near the defender centre's height, not the soldier's current
            // height.
            BlockPos spot = findGroundSpot(level, tx, defenderCenter.m_123342_(), tz);
            // No ground at the arc point: try a few blocks around the beachhead,
            // falling back to the beachhead itself.
            if (spot == null && beachhead != null) {
                // A small random offset on each axis around the last landing keeps fallback
                // soldiers from stacking on one block.
                spot = findGroundSpot(level, beachhead.m_123341_() + level.f_46441_.m_188503_(7) - 3,
                        defenderCenter.m_123342_(), beachhead.m_123343_() + level.f_46441_.m_188503_(7) - 3);
                if (spot == null) spot = beachhead;
            } else if (spot == null && !noLandHere) {
                // No beachhead yet: search outward for any land, or mark this side
                // as having none within reach.
                spot = VRSpawn.searchOutward(level, tx, tz, LAND_SEARCH_RADIUS,
                        (px, pz) -> findGroundSpot(level, px, defenderCenter.m_123342_(), pz));
                // Once the outward search fails, later soldiers without a beachhead skip this
                // costly search and go straight to the water placement.
                if (spot == null) noLandHere = true;
            }
            // Each successful spot becomes the new beachhead, so later fallbacks cluster near the
            // most recent landing.
            if (spot != null) beachhead = spot;

            double safeX, safeY, safeZ;
            if (spot != null) {
                // Adding 0.5 centres the soldier on the block.
                safeX = spot.m_123341_() + 0.5;
                safeY = spot.m_123342_();
                safeZ = spot.m_123343_() + 0.5;
            } else if (waterAnchor != null) {
                // Spread around the water anchor.
                BlockPos near = VRSpawn.partySpot(level, waterAnchor, i + 1, 4.0);
                safeX = near.m_123341_() + 0.5;
                safeY = near.m_123342_();
                safeZ = near.m_123343_() + 0.5;
            } else {
                // No land and no anchor yet: use the first clear body slot at or above
                // the surface of the seed column (or just above it) and make it the anchor.
                int groundY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, tx, tz);
                BlockPos clear = VRSpawn.firstBodyClearAtOrAbove(level, tx, groundY, tz);
                safeX = tx + 0.5;
                // When no clear body slot is found, one block above the surface is used.
                safeY = clear != null ? clear.m_123342_() : groundY + 1.0;
                safeZ = tz + 0.5;
                // Only the first soldier without land sets the anchor; later ones spread around
                // it.
                waterAnchor = new BlockPos(tx, (int) Math.round(safeY), tz);
            }

            // The soldier leaves its garrison before teleporting, so it no longer counts toward
            // that village's members.
            VillageNPCGroupManager.removeMember(level, factionID, null, id);
            recruit.getPersistentData().m_128379_("VR_Attacker", true);
            // The target centre is stored on the recruit itself so its attack goals can find it
            // without a group object.
            recruit.getPersistentData().m_128405_("VR_AttackCX", defenderCenter.m_123341_());
            recruit.getPersistentData().m_128405_("VR_AttackCY", defenderCenter.m_123342_());
            recruit.getPersistentData().m_128405_("VR_AttackCZ", defenderCenter.m_123343_());

            // Released from any village commander so it no longer follows that commander's orders.
            VillageCommanderManager.releaseFromCommander(level, recruit);

            // A soldier on a food retreat gets the teleport deferred instead of being moved now.
            if (FoodRetreat.isRetreating(recruit)) {
                // The computed position is handed over instead of moving a recruit that is on a
                // food retreat.
                FoodRetreat.deferTeleport(recruit, safeX, safeY, safeZ);
            } else {
                VRTeleport.hardTeleport(level, recruit, safeX, safeY, safeZ);
            }
            // Attack goals are ensured whether the teleport happened now or was deferred.
            AttackGoalEvents.ensureAttackerGoals(recruit);
        }
    }

    private static BlockPos findGroundSpot(ServerLevel level, int x, int centerY, int z) {
        // Wraps the ground lookup with this class's vertical range.
        return VRSpawn.groundSpotNearHeight(level, x, centerY, z, VERTICAL_SEARCH);
    }

    /**
     * Inert: there are no attack group objects; always returns null.
     */
    public static VillageNPCGroupManager.NPCGroup getAttackGroupForRecruit(UUID uuid) {
        return null;
    }

    /** Inert: always false. */
    public static boolean hasActiveAttackGroup(String factionID) {
        return false;
    }

    /**
     * Like the other attack-group queries, always null.
     */
    public static VillageNPCGroupManager.NPCGroup getAttackGroup(String factionID) {
        return null;
    }

    // Kept as no-op stubs for external callers.
    public static void ensureLeaderAlive(ServerLevel level, String factionID,
                                         VillageNPCGroupManager.NPCGroup group) { }


    /**
     * Always false, so no recruit is treated as an attack leader.
     */
    public static boolean isAttackLeader(UUID recruitID) {
        return false;
    }

    /**
     * Always false, even for recruits tagged VR_Attacker by deployAttackers.
     */
    public static boolean isMemberOfAnyAttackGroup(UUID recruitID) {
        return false;
    }

    // No-op stubs.
    public static void setAttackSharedTarget(UUID recruitID, LivingEntity target) { }

    /**
     * No-ops: these three ignore their arguments and change nothing.
     */
    public static void clearAttackGroup(ServerLevel level, String factionID) { }
    public static void onConquest(ServerLevel level, String attackerID) { }
    public static void onGroupWiped(ServerLevel level, String attackerID) { }
}
