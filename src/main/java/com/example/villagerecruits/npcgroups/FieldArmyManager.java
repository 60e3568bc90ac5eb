/*
 * Runs village factions' field armies as saved records that travel along straight legs in abstract
 * time, putting bodies in the world only where the party's presence logic calls for it, and
 * handing men to battles. The order methods (prepare, orderAttack, orderPlayerClaimAttack,
 * orderReinforce, recall) raise men from a village through PartyMuster, pay for the march through
 * MarchingProvisions, and set an army's leg endpoints, tick window and state in FieldArmyData. The
 * periodic tick moves reinforcements, reacts to lost targets or lost homes, and detects hostile
 * armies meeting or an army entering its target claim; it then starts field battles, sieges or
 * player-claim raids. Battle code calls back through readyForBattle, claimForBattle,
 * acceptBattleSurvivors and finishSiege to take men out and return survivors. Bodies carry tags in
 * persistent data set by mark and cleared by unmark, and isOnLiveArmy strips tags from bodies
 * their army no longer lists.
 */
package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.battles.AbstractBattleCombatant;
import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleData;
import com.example.villagerecruits.battles.BattleJoin;
import com.example.villagerecruits.battles.BattleManager;
import com.example.villagerecruits.battles.SiegeWatch;
import com.example.villagerecruits.claim.PlayerClaimRaidManager;
import com.example.villagerecruits.claim.PlayerClaimRules;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.FieldArmyData;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.diplomacy.Allies;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.events.AttackGoalEvents;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.faction.VillageTravelDestination;
import com.example.villagerecruits.party.MarchingParty;
import com.example.villagerecruits.party.MarchingProvisions;
import com.example.villagerecruits.party.PartyMuster;
import com.example.villagerecruits.world.PlayerSimulationRange;
import com.talhanation.recruits.ClaimEvents;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;

public final class FieldArmyManager {
    public static final int INTERVAL_TICKS = 20;
    /** Abstract marching speed of a field army. */
    private static final double BLOCKS_PER_TICK = 0.14;
    /**
     * Kept squared so it can be compared directly with squared block distances; two armies meet
     * when their abstract positions are within 48 blocks.
     */
    private static final double ENCOUNTER_RANGE_SQ = 48.0 * 48.0;
    /**
     * Tag keys written into a recruit's persistent data; mark sets the first two, orderMarch sets
     * the march-ready flag, and unmark removes all four.
     */
    public static final String TAG_ARMY = "VR_FieldArmy";
    public static final String TAG_ARMY_ID = "VR_FieldArmyId";
    public static final String TAG_MARCH_READY = "VR_FieldArmyMarchReady";
    private static final String TAG_MARCH_GAP = "VR_FieldArmyGap";
    /**
     * Enforced by orderAttack and orderPlayerClaimAttack; the literal 15 in their player messages
     * has to change together with this value.
     */
    public static final int MIN_ASSAULT_TROOPS = 15;

    private FieldArmyManager() {
    }

    /**
     * ok tells whether the order went through, actual is how many men the order moved, and
     * sendable is the village's spare men at the time of the call, or 0 where an error path passes
     * 0.
     */
    public record Result(boolean ok, String message, int actual, int sendable) {
    }

    /**
     * Spare men are those above the configured minimum garrison; any null argument yields 0
     * instead of an exception.
     */
    public static int sendable(ServerLevel level, VillageFaction faction, BlockPos origin) {
        if (level == null || faction == null || origin == null) return 0;
        return PartyMuster.spareMen(level, faction, origin,
                VRConfig.COMMON.ATTACK_MIN_GARRISON.get(), false);
    }

    /** Prepare an army with an independent travel origin and staging destination. */
    public static Result prepare(ServerLevel level, VillageFaction faction, BlockPos origin, BlockPos selectedVillage, String selectedFaction, int requested) {
        // Without a faction and origin there is no village to raise men from.
        if (level == null || faction == null || origin == null) {
            return new Result(false, "Invalid village.", 0, 0);
        }
        // One saved-data instance per level holds every army; a village has at most one army found
        // through armyFrom, and further sends become reinforcements for it.
        FieldArmyData data = FieldArmyData.get(level);
        FieldArmyData.Army army = armyFrom(data, faction.id, origin);
        // A new army needs a second village that differs from the origin, because its staging
        // point is the midpoint of the two; sameVillage compares chunk columns, so two positions
        // in the same chunk count as the same village.
        if (army == null && (selectedVillage == null || selectedFaction == null || selectedFaction.isEmpty()
                || sameVillage(origin, selectedVillage))) {
            return new Result(false, "Choose a different village to define the army's road position.",
                    0, sendable(level, faction, origin));
        }
        // While a field battle holds the army its men belong to the battle, so reinforcements are
        // refused; an army held by a player-claim raid may still receive them.
        if (army != null && army.state == FieldArmyData.State.ENGAGED
                && !com.example.villagerecruits.claim.PlayerClaimRaidManager.ownsArmy(level, army.id)) {
            return new Result(false, "Reinforcements cannot join this army while its field battle is active.",
                    0, sendable(level, faction, origin));
        }
        int max = sendable(level, faction, origin);
        if (max <= 0) return new Result(false, "This village has no recruits to spare.", 0, 0);
        // Clamped to between 1 and the spare count; for example requested 0 with 12 spare raises
        // 1, and requested 50 with 12 spare raises 12.
        int count = Math.min(Math.max(1, requested), max);
        List<AbstractRecruit> men = PartyMuster.raise(level, faction, origin, count,
                VRConfig.COMMON.ATTACK_MIN_GARRISON.get(), false);
        // raise may return fewer men than asked, so later messages report men.size() rather than
        // count.
        if (men.isEmpty()) return new Result(false, "The recruits could not form up.", 0, max);
        if (army == null) {
            army = new FieldArmyData.Army(UUID.randomUUID(), faction.id, origin);
            army.party.enlist(men);
            // The staging point lies halfway to the selected village, moved to the surface height
            // where the chunk is available.
            BlockPos staging = ground(level, midpoint(origin, selectedVillage));
            double distance = Math.sqrt(origin.m_123331_(staging));
            // Food for the staging leg is paid up front, with 1.25 as the factor passed to
            // provision; on failure the raised men go straight back to the origin village and the
            // army is never stored.
            if (!MarchingProvisions.provision(level, faction, army.party, distance, 1.25)) {
                PartyMuster.disband(level, faction, origin, List.copyOf(army.party.paper));
                // Clearing paper after disband keeps the discarded party from holding men who are
                // now back in the garrison.
                army.party.paper.clear();
                return new Result(false, "The faction lacks enough food to reach that army position.", 0, max);
            }
            long now = level.m_46467_();
            army.targetCenter = selectedVillage;
            army.targetFactionId = selectedFaction;
            army.legFrom = origin;
            army.legTo = staging;
            army.departTick = now;
            // For example a 700-block staging leg takes 700 / 0.14 = 5000 ticks.
            army.arriveTick = now + travelTicks(origin, staging);
            army.provisionProgress = 0;
            // STAGING turns into PREPARED in tick once arriveTick passes.
            army.state = FieldArmyData.State.STAGING;
            // desiredTroops is the strength the army tries to regain after losses;
            // WAITING_FOR_REINFORCEMENTS and acceptBattleSurvivors compare against it.
            army.desiredTroops = men.size();
            // The army is added only after provisioning succeeded, so a failed order leaves no
            // record behind.
            data.armies.add(army);
            data.m_77762_();
            return new Result(true, "Army formed with " + men.size()
                    + " recruits and is marching to its position between the two villages.", men.size(), max);
        }
        // A prepared army still within 48 blocks of its home village takes new men at once, with
        // no march and no extra food.
        if (army.state == FieldArmyData.State.PREPARED
                && army.at(level.m_46467_()).m_123331_(origin) <= 48.0 * 48.0) {
            army.party.enlist(men);
            // Max keeps a target set higher earlier from shrinking when the party is smaller than
            // it.
            army.desiredTroops = Math.max(army.desiredTroops, army.party.size());
            data.m_77762_();
            return new Result(true, men.size() + " recruits joined the prepared army.", men.size(), max);
        }
        // Otherwise the men form a separate reinforcement party that marches to the army's current
        // position; tickReinforcements retargets it to wherever the army is each tick.
        long now = level.m_46467_();
        FieldArmyData.Reinforcement r = new FieldArmyData.Reinforcement(UUID.randomUUID(), origin, now,
                now + travelTicks(origin, army.at(now)));
        r.party.enlist(men);
        // Food is charged for the straight distance to where the army stands now, even if the army
        // later moves.
        if (!MarchingProvisions.provision(level, faction, r.party,
                Math.sqrt(origin.m_123331_(army.at(now))), 1.25)) {
            PartyMuster.disband(level, faction, origin, List.copyOf(r.party.paper));
            r.party.paper.clear();
            return new Result(false, "The village lacks food for that reinforcement march.", 0, max);
        }
        // The reinforcement is stored only after food was paid; on failure the men were already
        // returned to the origin.
        army.reinforcements.add(r);
        // Counts the men still on the road, so the army waits for them if it is below this
        // strength after a battle.
        army.desiredTroops = Math.max(army.desiredTroops, army.party.size() + men.size());
        data.m_77762_();
        return new Result(true, men.size() + " reinforcements are marching to the army.", men.size(), max);
    }

    /**
     * This overload has no second village to place the army between, so it always refuses and
     * points the player to the map flow.
     */
    public static Result prepare(ServerLevel level, VillageFaction faction, BlockPos origin, int requested) {
        return new Result(false, "Open the faction map, choose Prepare army, then select the other village.", 0,
                sendable(level, faction, origin));
    }

    /** Order this village's field army to march on a target, forming one first if there is none. */
    public static Result orderAttack(ServerLevel level, VillageFaction faction, BlockPos origin,
                                     String targetFactionId, BlockPos target, int requested) {
        // Looked up by faction and home village, so a second call for the same village reuses the
        // existing army.
        FieldArmyData data = FieldArmyData.get(level);
        FieldArmyData.Army army = armyFrom(data, faction.id, origin);
        if (army == null) {
            // requested 0 or less means all spare men; either way the count is capped at what the
            // village can spare before the minimum-size check.
            int intended = Math.min(requested > 0 ? requested : sendable(level, faction, origin),
                    sendable(level, faction, origin));
            if (intended < MIN_ASSAULT_TROOPS) {
                return new Result(false,
                        "A siege army needs at least 15 recruits (vanilla stops the siege below 10).",
                        0, sendable(level, faction, origin));
            }
            // The target doubles as the second village, so the new army stages at the midpoint
            // toward the target; if prepare fails its message is passed on unchanged.
            Result made = prepare(level, faction, origin, target, targetFactionId,
                    requested > 0 ? requested : sendable(level, faction, origin));
            if (!made.ok()) return made;
            // Re-read because prepare stored a new record; the local variable was null.
            army = armyFrom(data, faction.id, origin);
        } else if (requested > army.party.size() && army.state == FieldArmyData.State.PREPARED) {
            // Tops the prepared army up by the shortfall; the result is ignored, and the men
            // either join on the spot or march as a reinforcement, depending on where the army
            // stands.
            prepare(level, faction, origin, army.targetCenter, army.targetFactionId, requested - army.party.size());
        }
        // Also covers prepare having succeeded without leaving an army in the data.
        if (army == null || army.party.isEmpty()) return new Result(false, "No prepared army can march.", 0, sendable(level, faction, origin));
        // A staging army cannot advance yet; the flag makes tick call orderAttack again once it
        // reaches its position.
        if (army.state == FieldArmyData.State.STAGING) {
            army.advanceAfterStaging = true;
            data.m_77762_();
            return new Result(true, "The army is assembling on the road and will advance as soon as it arrives.",
                    army.party.size(), sendable(level, faction, origin));
        }
        // A prepared army may only advance on the village it was staged against, compared by chunk
        // column.
        if (army.state == FieldArmyData.State.PREPARED && army.targetCenter != null
                && !sameVillage(army.targetCenter, target)) {
            return new Result(false, "That army was prepared for another village. Recall it before changing roads.",
                    army.party.size(), sendable(level, faction, origin));
        }
        if (army.state == FieldArmyData.State.ENGAGED) return new Result(false, "That army is already fighting.", 0, sendable(level, faction, origin));
        // Reinforcements still on the road are not counted, only men already in the party.
        if (army.party.size() < MIN_ASSAULT_TROOPS) {
            return new Result(false,
                    "The prepared army has only " + army.party.size() + " recruits; reinforce it to 15 before ordering a siege.",
                    army.party.size(), sendable(level, faction, origin));
        }
        // The advance starts from wherever the army stands now, not from its home village.
        BlockPos from = army.at(level.m_46467_());
        double distance = Math.sqrt(from.m_123331_(target));
        // Food failure leaves the army's state unchanged, so it stays prepared and the order can
        // be retried.
        if (!MarchingProvisions.provision(level, faction, army.party, distance, 1.25)) {
            return new Result(false, "The faction lacks enough food for this army's march.", 0, sendable(level, faction, origin));
        }
        long now = level.m_46467_();
        army.targetFactionId = targetFactionId;
        // Cleared because a village siege is found by claim entry in tick; a player claim found
        // there sets the id again.
        army.targetClaimId = null;
        army.targetCenter = target;
        army.legFrom = from;
        army.legTo = target;
        army.departTick = now;
        army.arriveTick = now + travelTicks(from, target);
        army.provisionProgress = 0;
        // From here tick checks this army for enemy encounters, entry into the target claim and
        // the 256-block warning to the defender.
        army.state = FieldArmyData.State.ADVANCING;
        // Reset so the target faction is warned afresh when this new advance comes within range.
        army.incomingAnnounced = false;
        army.desiredTroops = Math.max(army.desiredTroops, army.party.size());
        data.m_77762_();
        // The message goes to the army's own faction and allies with a join button; the defender
        // is warned later from tick.
        announce(level, army, faction.id, "[Army] Our field army is marching on " + targetFactionId + ".", true);
        return new Result(true, "The prepared army is advancing with " + army.party.size() + " recruits.", army.party.size(), sendable(level, faction, origin));
    }

    /** Send this village's strongest assault squad at a player claim. */
    public static Result orderPlayerClaimAttack(ServerLevel level, VillageFaction faction, BlockPos origin,
                                                RecruitsClaim claim, int observedPlayers) {
        // A player-claim assault always builds a fresh army, so it needs the claim as well as the
        // village.
        if (level == null || faction == null || origin == null || claim == null) {
            return new Result(false, "Invalid player-claim assault.", 0, 0);
        }
        // Refused when the village already has any army, whatever its state, since one village
        // keeps a single army.
        if (armyForVillage(level, faction.id, origin) != null) {
            return new Result(false, "This village already has a field army.", 0,
                    sendable(level, faction, origin));
        }
        int available = sendable(level, faction, origin);
        // Three men per observed player plus four, never below the minimum: 2 players gives
        // max(15, 10) = 15, 5 players gives max(15, 19) = 19.
        int wanted = Math.max(MIN_ASSAULT_TROOPS, 4 + Math.max(0, observedPlayers) * 3);
        // Capped by what the village can spare; if that falls below 15 the assault is refused.
        int count = Math.min(available, wanted);
        if (count < MIN_ASSAULT_TROOPS) {
            return new Result(false, "The village cannot spare the 15 soldiers needed for an assault squad.",
                    0, available);
        }
        // Unlike prepare, this picks the village's strongest spare men.
        List<AbstractRecruit> men = PartyMuster.raiseStrongest(level, faction, origin, count,
                VRConfig.COMMON.ATTACK_MIN_GARRISON.get());
        if (men.isEmpty()) return new Result(false, "The village could not muster its assault squad.", 0, available);
        // The march goes straight to the claim's center block with no staging leg.
        BlockPos target = PlayerClaimRules.centerBlock(claim);
        FieldArmyData.Army army = new FieldArmyData.Army(UUID.randomUUID(), faction.id, origin);
        army.party.enlist(men);
        // Passes 1.50 as the provisioning factor instead of the 1.25 used by the other marches.
        if (!MarchingProvisions.provision(level, faction, army.party,
                Math.sqrt(origin.m_123331_(target)), 1.50)) {
            PartyMuster.disband(level, faction, origin, List.copyOf(army.party.paper));
            army.party.paper.clear();
            return new Result(false, "The faction lacks food for the player-claim assault.", 0, available);
        }
        long now = level.m_46467_();
        army.targetFactionId = claim.getOwnerFactionStringID();
        // Setting the claim id makes tick begin a player-claim raid on entry instead of a village
        // siege.
        army.targetClaimId = claim.getUUID();
        army.targetCenter = target;
        army.legFrom = origin;
        army.legTo = target;
        army.departTick = now;
        army.arriveTick = now + travelTicks(origin, target);
        // Starts directly in ADVANCING, skipping STAGING and PREPARED.
        army.state = FieldArmyData.State.ADVANCING;
        army.desiredTroops = men.size();
        // The army is stored only after food was paid, so a failed order leaves no record.
        FieldArmyData.get(level).armies.add(army);
        FieldArmyData.get(level).m_77762_();
        announce(level, army, faction.id, "[Army] Our strongest squad is marching on " + claim.getName() + ".", true);
        return new Result(true, men.size() + " elite candidates are marching to the player claim.", men.size(), available);
    }

    /**
     * Looked up by the faction id string, so it works without a VillageFaction instance.
     */
    public static Result recall(ServerLevel level, String factionId, BlockPos origin) {
        FieldArmyData.Army army = armyForVillage(level, factionId, origin);
        if (army == null) return new Result(false, "This village has no field army.", 0, 0);
        // Men inside a battle belong to the battle until it returns them.
        if (army.state == FieldArmyData.State.ENGAGED) return new Result(false, "The army cannot be recalled while it is fighting.", army.party.size(), 0);
        // A prepared army is disbanded on the spot: food is refunded and the men go back to the
        // garrison without a march.
        if (army.state == FieldArmyData.State.PREPARED) {
            FieldArmyData data = FieldArmyData.get(level);
            disband(level, data, army);
            data.m_77762_();
            return new Result(true, "The prepared army stood down and returned to the garrison.", 0, sendable(level, VillageFactionManager.getFaction(factionId), origin));
        }
        // Any other army walks home from its current position; tick disbands it on arrival once no
        // reinforcements are outstanding.
        long now = level.m_46467_();
        BlockPos from = army.at(now);
        army.legFrom = from;
        army.legTo = army.origin;
        army.departTick = now;
        army.arriveTick = now + travelTicks(from, army.origin);
        army.provisionProgress = 0;
        // Clearing the target keeps hasActiveCampaignBetween and the target-existence check in
        // tick from treating it as a campaign.
        army.targetFactionId = "";
        army.targetCenter = null;
        army.state = FieldArmyData.State.RETURNING;
        FieldArmyData.get(level).m_77762_();
        return new Result(true, "The army is returning to its village.", army.party.size(), 0);
    }

    /** Send a field army to reinforce another faction's village. */
    public static Result orderReinforce(ServerLevel level, FieldArmyData.Army army,
                                        String hostFactionId, BlockPos destination) {
        // Any null argument is refused before the owning faction is looked up.
        if (level == null || army == null || destination == null || hostFactionId == null) {
            return new Result(false, "Invalid reinforcement destination.", 0, 0);
        }
        if (army.state == FieldArmyData.State.ENGAGED) {
            return new Result(false, "That army is already fighting.", army.party.size(), 0);
        }
        // Food is charged to the army's own faction, so a vanished faction ends the order.
        VillageFaction owner = VillageFactionManager.getFaction(army.factionId);
        if (owner == null) return new Result(false, "The army's faction no longer exists.", 0, 0);
        // The march starts from the army's current abstract position.
        BlockPos from = army.at(level.m_46467_());
        if (!MarchingProvisions.provision(level, owner, army.party,
                Math.sqrt(from.m_123331_(destination)), 1.25)) {
            return new Result(false, "The faction lacks enough food for that reinforcement march.", 0, 0);
        }
        long now = level.m_46467_();
        army.targetFactionId = hostFactionId;
        army.targetCenter = destination;
        army.legFrom = from;
        army.legTo = destination;
        army.departTick = now;
        army.arriveTick = now + travelTicks(from, destination);
        army.provisionProgress = 0.0;
        // tick calls settleReinforcement when arriveTick passes and no reinforcement parties are
        // still following.
        army.state = FieldArmyData.State.REINFORCING;
        FieldArmyData.get(level).m_77762_();
        return new Result(true, "The field army is marching to reinforce " + hostFactionId + ".",
                army.party.size(), 0);
    }

    /**
     * Called periodically from elsewhere; each army is handled in a fixed order: reinforcements,
     * lost home or target, captured origin, battle state, losses, waiting, movement and food,
     * warnings and arrivals. After that come one encounter check and the claim-entry checks.
     */
    public static void tick(ServerLevel level) {
        FieldArmyData data = FieldArmyData.get(level);
        // With no armies there is nothing to move and the battle data need not be loaded.
        if (data.armies.isEmpty()) return;
        // Loaded first because the engaged check below reads the active battle list.
        BattleData.ensureLoaded(level);
        long now = level.m_46467_();
        boolean dirty = false;

        // Iterates over a copy because armies are removed from data.armies during the loop.
        for (FieldArmyData.Army a : List.copyOf(data.armies)) {
            // Reinforcements move even for engaged or returning armies, so they keep following the
            // army's current position.
            dirty |= tickReinforcements(level, a, now);
            // A returning army whose home is no longer owned by its faction is sent to another
            // home village, or dropped with its men if the faction has none.
            if (a.state == FieldArmyData.State.RETURNING
                    && !VillageTravelDestination.isOwnedBy(a.origin, a.factionId)) {
                if (!routeHome(level, a, now)) releaseOrphanedArmy(level, data, a);
                dirty = true;
                continue;
            }
            // Covers armies heading somewhere that can vanish, including a staging army that will
            // advance on arrival.
            boolean travellingToTarget = a.state == FieldArmyData.State.ADVANCING
                    || a.state == FieldArmyData.State.REINFORCING
                    || (a.state == FieldArmyData.State.STAGING && a.advanceAfterStaging);
            if (travellingToTarget && a.targetCenter != null
                    && !targetStillExists(level, a)) {
                // The destination is gone: send the army home, or release it if it has no home left.
                if (routeHome(level, a, now)) {
                    announce(level, a, a.factionId,
                            "[Army] The destination no longer exists; our army is returning home.", true);
                } else {
                    releaseOrphanedArmy(level, data, a);
                }
                dirty = true;
                continue;
            }
            // If the army's own home village is now held by a faction it is at war with, the army
            // turns back to retake it.
            if (a.state != FieldArmyData.State.ENGAGED && a.state != FieldArmyData.State.RETURNING) {
                String originOwner = VillageClaimIntegration.getFactionIdAtClaimCenter(level, a.origin);
                // The last clause skips armies already advancing on their origin against that same
                // owner, so the leg is not reset every tick.
                if (originOwner != null && !originOwner.equals(a.factionId)
                        && FactionTargeting.atWar(a.factionId, originOwner)
                        && (a.state != FieldArmyData.State.ADVANCING
                        || !sameVillage(a.targetCenter, a.origin) || !originOwner.equals(a.targetFactionId))) {
                    // The new leg starts where the army stands now.
                    BlockPos from = a.at(now);
                    a.targetFactionId = originOwner;
                    a.targetCenter = a.origin;
                    a.legFrom = from;
                    a.legTo = a.origin;
                    a.departTick = now;
                    a.arriveTick = now + travelTicks(from, a.origin);
                    a.provisionProgress = 0;
                    a.state = FieldArmyData.State.ADVANCING;
                    a.incomingAnnounced = false;
                    dirty = true;
                }
            }

            // An engaged army does nothing else this tick; only a stale engagement with no live
            // battle and no player-claim raid holding it is resolved here.
            if (a.state == FieldArmyData.State.ENGAGED) {
                if (!ownedByLiveBattle(a.id)
                        && !com.example.villagerecruits.claim.PlayerClaimRaidManager.ownsArmy(level, a.id)) {
                    // An empty army is removed, unless reinforcements are on the way, in which
                    // case it waits for them.
                    if (a.party.isEmpty()) {
                        if (a.reinforcements.isEmpty()) data.armies.remove(a);
                        else a.state = FieldArmyData.State.WAITING_FOR_REINFORCEMENTS;
                    } else {
                        // Surviving men walk home from wherever the army stands.
                        BlockPos from = a.at(now);
                        a.legFrom = from;
                        a.legTo = a.origin;
                        a.departTick = now;
                        a.arriveTick = now + travelTicks(from, a.origin);
                        a.provisionProgress = 0;
                        a.state = FieldArmyData.State.RETURNING;
                    }
                    dirty = true;
                }
                continue;
            }
            // Runs after the engaged branch; an army with no men left is removed, or waits if
            // reinforcements are still marching.
            if (a.party.wipedOut(level) || (a.party.isEmpty() && a.state != FieldArmyData.State.ENGAGED)) {
                if (a.reinforcements.isEmpty()) data.armies.remove(a);
                else a.state = FieldArmyData.State.WAITING_FOR_REINFORCEMENTS;
                dirty = true;
                continue;
            }
            if (a.state == FieldArmyData.State.WAITING_FOR_REINFORCEMENTS) {
                // Resumes once the party has regained desiredTroops, or as soon as no more
                // reinforcements are coming; for example desired 20 with 12 men and one party
                // still on the road keeps waiting.
                if (!a.party.isEmpty() && (a.party.size() >= Math.max(1, a.desiredTroops)
                        || a.reinforcements.isEmpty())) {
                    resume(level, a, now);
                }
                continue;
            }

            // An army advancing on a faction it is not at war with declares war, setting both
            // factions to enemy, but only while that faction still owns the target.
            if (a.state == FieldArmyData.State.ADVANCING && a.targetCenter != null) {
                String owner = VillageClaimIntegration.getFactionIdAtClaimCenter(level, a.targetCenter);
                if (owner != null && owner.equals(a.targetFactionId)
                        && !owner.equals(a.factionId)
                        && !FactionTargeting.atWar(a.factionId, owner)) {
                    // The diplomacy manager may be absent, in which case no change is made.
                    RecruitsDiplomacyManager diplomacy = FactionEvents.recruitsDiplomacyManager;
                    if (diplomacy != null) {
                        VRDiplomacy.setSymmetric(diplomacy, a.factionId, owner,
                                RecruitsDiplomacyManager.DiplomacyStatus.ENEMY, level);
                    }
                }
            }

            // The abstract position on the line between legFrom and legTo, moved to the surface
            // where loaded; bodies are placed and marched relative to it.
            BlockPos at = ground(level, a.at(now));
            // Each body handed to the callback is tagged as this army's; a change reported by
            // presenceTick marks the data dirty.
            dirty |= a.party.presenceTick(level, at,
                    VRConfig.COMMON.TROOP_COLUMN_REVEAL_RADIUS.get(), body -> mark(body, a));
            // Bodies only get march orders while the party has some in the world.
            if (a.party.isMaterialised()) {
                march(level, a, at);
            }
            // Food is only consumed while the army is travelling a leg.
            if (a.state == FieldArmyData.State.ADVANCING || a.state == FieldArmyData.State.RETURNING
                    || a.state == FieldArmyData.State.STAGING
                    || a.state == FieldArmyData.State.REINFORCING) {
                double p = a.progress(now);
                // Only the progress made since the last charge is billed, so each part of a leg is
                // paid once.
                double delta = Math.max(0.0, p - a.provisionProgress);
                if (delta > 0.0) {
                    // Inside the player simulation range food is not charged by distance, but
                    // provisionProgress still advances so that stretch is never charged later.
                    if (!PlayerSimulationRange.contains(level, at)) {
                        // Leg length times progress gained: a 500-block leg that goes from 0.2 to
                        // 0.3 progress consumes 50 blocks' worth.
                        a.party.consumeAbstractDistance(Math.sqrt(a.legFrom.m_123331_(a.legTo)) * delta);
                    }
                    a.provisionProgress = p;
                    dirty = true;
                }
            }
            // The target faction is warned once per advance, when the army comes within 256 blocks
            // of the target center.
            if (a.state == FieldArmyData.State.ADVANCING && !a.incomingAnnounced && a.targetCenter != null
                    && a.at(now).m_123331_(a.targetCenter) <= 256.0 * 256.0) {
                announce(level, a, a.targetFactionId, "[Army] An enemy army is approaching our village at "
                        + a.targetCenter.m_123341_() + ", " + a.targetCenter.m_123343_() + ".", false);
                a.incomingAnnounced = true;
                dirty = true;
            }
            // Disbanding waits until every reinforcement has reached the army, so their men are
            // filed home together.
            if (a.state == FieldArmyData.State.RETURNING && now >= a.arriveTick
                    && a.reinforcements.isEmpty()) {
                disband(level, data, a);
                dirty = true;
            }
            // On arrival the staging army becomes a prepared army standing still at the staging
            // point.
            if (a.state == FieldArmyData.State.STAGING && now >= a.arriveTick) {
                BlockPos staged = a.legTo;
                a.legFrom = staged;
                a.legTo = staged;
                a.departTick = now;
                a.arriveTick = now;
                // Progress is set to 1 so the zero-length leg is treated as already paid.
                a.provisionProgress = 1.0;
                a.state = FieldArmyData.State.PREPARED;
                // Read and cleared before orderAttack, so a failed advance does not retry every
                // tick.
                boolean advance = a.advanceAfterStaging;
                a.advanceAfterStaging = false;
                if (advance) {
                    // Rechecks the live owner of the target; if the target is now its own or at
                    // peace, the army goes home instead of attacking.
                    String liveOwner = VillageClaimIntegration.getFactionIdAtClaimCenter(level, a.targetCenter);
                    // When the center has no owner at all, the advance still goes ahead through
                    // orderAttack.
                    if (liveOwner != null && (liveOwner.equals(a.factionId)
                            || !FactionTargeting.atWar(a.factionId, liveOwner))) {
                        a.legFrom = staged;
                        a.legTo = a.origin;
                        a.departTick = now;
                        a.arriveTick = now + travelTicks(staged, a.origin);
                        a.state = FieldArmyData.State.RETURNING;
                        announce(level, a, a.factionId,
                                "[Army] We are not at war with the target; our army is returning home.", true);
                    } else {
                        // orderAttack finds this army by its origin, sees it PREPARED and, because
                        // the requested count equals the party size, adds no men before its
                        // checks.
                        VillageFaction owner = VillageFactionManager.getFaction(a.factionId);
                        Result advanced = owner == null
                                ? new Result(false, "The army's faction no longer exists.", 0, 0)
                                : orderAttack(level, owner, a.origin,
                                a.targetFactionId, a.targetCenter, a.party.size());
                        // A refused advance, such as too few troops or no food, leaves the army
                        // prepared at the staging point and tells the faction why.
                        if (!advanced.ok()) {
                            announce(level, a, a.factionId,
                                    "[Army] Our army reached its position but cannot advance: "
                                            + advanced.message(), true);
                        }
                    }
                } else {
                    announce(level, a, a.factionId,
                            "[Army] Our field army has taken its prepared position.", true);
                }
                dirty = true;
            }
            // A reinforcing army hands its men to the host only after its own reinforcements have
            // caught up.
            if (a.state == FieldArmyData.State.REINFORCING && now >= a.arriveTick
                    && a.reinforcements.isEmpty()) {
                settleReinforcement(level, data, a);
                dirty = true;
            }
        }

        // The encounter pass uses a fresh snapshot, so armies removed above are not considered.
        List<FieldArmyData.Army> snapshot = List.copyOf(data.armies);
        // Only an advancing army can start an encounter; the other army may be advancing, prepared
        // or waiting for reinforcements.
        outer:
        for (int i = 0; i < snapshot.size(); i++) {
            FieldArmyData.Army a = snapshot.get(i);
            if (a.state != FieldArmyData.State.ADVANCING) continue;
            for (int j = 0; j < snapshot.size(); j++) {
                FieldArmyData.Army b = snapshot.get(j);
                // Since && binds tighter than ||, the pair is skipped when j is i or when b is in
                // none of the three states.
                if (j == i || b.state != FieldArmyData.State.ADVANCING && b.state != FieldArmyData.State.PREPARED
                        && b.state != FieldArmyData.State.WAITING_FOR_REINFORCEMENTS) continue;
                // Armies only fight if their factions are at war.
                if (!FactionTargeting.atWar(a.factionId, b.factionId)) continue;
                // Distance is taken between the abstract positions, not between bodies.
                if (a.at(now).m_123331_(b.at(now)) > ENCOUNTER_RANGE_SQ) continue;
                // Both armies become engaged only if the battle manager created a battle at the
                // midpoint.
                if (BattleManager.startArmyBattle(level, a, b,
                        midpoint(a.at(now), b.at(now))) != null) {
                    a.state = FieldArmyData.State.ENGAGED;
                    b.state = FieldArmyData.State.ENGAGED;
                    dirty = true;
                    // At most one field battle starts per tick; further pairs are checked on later
                    // ticks.
                    break outer;
                }
            }
        }

        // Claim entry is checked on another fresh copy, since the encounter pass may have engaged
        // some advancing armies.
        for (FieldArmyData.Army a : List.copyOf(data.armies)) {
            if (a.state != FieldArmyData.State.ADVANCING || a.targetCenter == null
                    || !hasEnteredTargetClaim(level, a, now)) continue;
            // A village-target army that reaches a claim belonging to a player switches to a
            // player-claim raid against the claim's owning faction.
            if (a.targetClaimId == null && ClaimEvents.recruitsClaimManager != null) {
                // The claim is looked up by the chunk of the target center.
                RecruitsClaim liveClaim = ClaimEvents.recruitsClaimManager.getClaim(new ChunkPos(a.targetCenter));
                if (liveClaim != null && PlayerClaimRules.isPlayerClaim(level, liveClaim)) {
                    a.targetClaimId = liveClaim.getUUID();
                    a.targetFactionId = liveClaim.getOwnerFactionStringID();
                    dirty = true;
                }
            }
            // Raid armies never start a village siege; if begin fails or the claim is gone, the
            // army stays advancing and is tried again next tick.
            if (a.targetClaimId != null) {
                // Only reached when the claim manager is set, because the id is set either by
                // orderPlayerClaimAttack from a live claim or by the branch above, which checks
                // the manager.
                RecruitsClaim claim = ClaimEvents.recruitsClaimManager.getClaim(a.targetClaimId);
                if (claim != null && com.example.villagerecruits.claim.PlayerClaimRaidManager.begin(level, a, claim)) {
                    dirty = true;
                }
                continue;
            }
            // A village siege engages the army only when the battle manager returns a battle.
            if (BattleManager.startArmySiege(level, a) != null) {
                a.state = FieldArmyData.State.ENGAGED;
                dirty = true;
            }
        }

        // One dirty write covers every change made during this tick.
        if (dirty) data.m_77762_();
    }

    /** Whether the army's target claim or village still exists. */
    private static boolean targetStillExists(ServerLevel level, FieldArmyData.Army army) {
        // A claim target exists only while the claim manager is present and still holds that claim
        // id.
        if (army.targetClaimId != null) {
            return ClaimEvents.recruitsClaimManager != null
                    && ClaimEvents.recruitsClaimManager.getClaim(army.targetClaimId) != null;
        }
        // Village targets are checked through the travel-destination registry by center position.
        return VillageTravelDestination.exists(army.targetCenter);
    }

    /** Retarget to the faction's nearest home village; false if it has none. */
    private static boolean routeHome(ServerLevel level, FieldArmyData.Army army, long now) {
        BlockPos from = army.at(now);
        // The nearest village the faction still owns, measured from the army's current position.
        BlockPos home = VillageTravelDestination.nearest(army.factionId, from);
        if (home == null) return false;
        // The army's home is changed, so later disbanding files the men at this new village.
        army.origin = home;
        army.legFrom = from;
        army.legTo = home;
        army.departTick = now;
        army.arriveTick = now + travelTicks(from, home);
        army.provisionProgress = 0.0;
        // Every target field is cleared, so the checks in tick no longer treat the army as
        // travelling to a target.
        army.targetFactionId = "";
        army.targetCenter = null;
        army.targetClaimId = null;
        army.advanceAfterStaging = false;
        army.incomingAnnounced = false;
        army.state = FieldArmyData.State.RETURNING;
        return true;
    }

    /** Unmark every standing body and drop the army and its reinforcements without any refund. */
    private static void releaseOrphanedArmy(ServerLevel level, FieldArmyData data, FieldArmyData.Army army) {
        // Bodies in the world lose their army tags and attacker goals; those not loaded are only
        // dropped from the list.
        for (UUID id : List.copyOf(army.party.standing)) {
            if (level.m_8791_(id) instanceof AbstractRecruitEntity recruit) unmark(recruit);
        }
        // Paper men and provisions are discarded rather than refunded, because the faction has no
        // village left to file them in.
        army.party.standing.clear();
        army.party.paper.clear();
        army.party.provisions = 0;
        // Reinforcement parties on the road are dropped the same way.
        for (FieldArmyData.Reinforcement reinforcement : army.reinforcements) {
            for (UUID id : List.copyOf(reinforcement.party.standing)) {
                if (level.m_8791_(id) instanceof AbstractRecruitEntity recruit) unmark(recruit);
            }
            reinforcement.party.standing.clear();
            reinforcement.party.paper.clear();
            reinforcement.party.provisions = 0;
        }
        // Cleared before removal so no other holder of this record can file its reinforcements
        // later.
        army.reinforcements.clear();
        data.armies.remove(army);
    }

    /**
     * Returns true when anything changed, for the caller's single dirty flag.
     */
    private static boolean tickReinforcements(ServerLevel level, FieldArmyData.Army a, long now) {
        boolean dirty = false;
        // Iterates over a copy because arrived or diverted parties are removed from the list
        // during the loop.
        for (FieldArmyData.Reinforcement r : List.copyOf(a.reinforcements)) {
            // Reinforcements chase the army's position at this tick, so the target moves if the
            // army is travelling.
            BlockPos target = a.at(now);
            // Progress comes from the party's own depart and arrive ticks, set when it was formed,
            // and is not recomputed for a moving army.
            double p = r.progress(now);
            double delta = Math.max(0.0, p - r.provisionProgress);
            // The party stands at that fraction of the line from its start to the army's current
            // position; for example at 0.25 from x 0 toward x 100 it stands at x 25.
            BlockPos at = ground(level, interpolate(r.from, target, p));
            // Food is charged by distance only outside the player simulation range, as for armies.
            if (delta > 0.0) {
                if (!PlayerSimulationRange.contains(level, at)) {
                    r.party.consumeAbstractDistance(Math.sqrt(r.from.m_123331_(target)) * delta);
                }
                r.provisionProgress = p;
                dirty = true;
            }
            dirty |= r.party.presenceTick(level, at,
                    VRConfig.COMMON.TROOP_COLUMN_REVEAL_RADIUS.get(), body -> mark(body, a));
            // Bodies in the world march toward the army's current ground position.
            if (r.party.isMaterialised()) march(r.party, level, ground(level, target));
            // A party that passes a battle of its faction may be taken into that battle instead;
            // it then leaves this list without joining the army.
            if (BattleJoin.joinIfPassing(level, r.party, a.factionId, at)) {
                a.reinforcements.remove(r);
                dirty = true;
                continue;
            }
            // Until its arrival tick the party stays a separate column.
            if (now < r.arriveTick) continue;
            // On arrival its men and provisions move into the army's party, via absorb.
            a.party.absorb(r.party);
            a.reinforcements.remove(r);
            dirty = true;
        }
        return dirty;
    }

    /** Dematerialises the army; true when all of its men are back on paper. */
    public static boolean readyForBattle(ServerLevel level, FieldArmyData.Army army) {
        // An empty army can never be ready.
        if (army == null || army.party.isEmpty()) return false;
        // Asks the party to take its bodies out of the world; bodies that cannot be removed yet
        // stay in standing, so a caller may need to retry.
        army.party.dematerialise(level);
        // Ready only when no body remains in the world and at least one man is on paper.
        return army.party.standing.isEmpty() && !army.party.paper.isEmpty();
    }

    /** Hands this army's abstract men to a battle, clearing them from the party. */
    public static java.util.List<AbstractRecruit> claimForBattle(ServerLevel level, FieldArmyData.Army army) {
        // Tags are removed first so the bodies no longer count as this army's.
        for (UUID id : List.copyOf(army.party.standing)) {
            if (level.m_8791_(id) instanceof AbstractRecruitEntity r) unmark(r);
        }
        // Returns the men in the world to paper before the copy is taken.
        army.party.dematerialise(level);
        java.util.List<AbstractRecruit> out = new java.util.ArrayList<>();
        // Each man is handed over in demobilised form.
        for (AbstractRecruit man : army.party.paper) out.add(man.demobilised());
        // The battle now owns these men; the army keeps its record with an empty party until
        // survivors come back.
        army.party.paper.clear();
        return out;
    }

    /** Returns a battle side's survivors to its field army and decides the army's next move. */
    public static boolean acceptBattleSurvivors(ServerLevel level, Battle battle,
                                                boolean attackerSide, boolean won) {
        // The battle remembers which army fought on each side; a side with no army returns false
        // and nothing is changed.
        UUID armyId = attackerSide ? battle.attackerArmyId : battle.defenderArmyId;
        if (armyId == null) return false;
        FieldArmyData data = FieldArmyData.get(level);
        FieldArmyData.Army army = byId(data, armyId);
        if (army == null) return false;
        // Reads the battle's abstract combatants for that side.
        List<AbstractBattleCombatant> side = attackerSide ? battle.abstractAttackers : battle.abstractDefenders;
        List<AbstractRecruit> survivors = new ArrayList<>();
        // Routed, withdrawing or withdrawn soldiers are not returned to the army; only those still
        // holding their place are.
        for (AbstractBattleCombatant soldier : side) {
            if (soldier.alive() && soldier.position != AbstractBattleCombatant.Position.ROUTED
                    && soldier.position != AbstractBattleCombatant.Position.WITHDRAWING
                    && !battle.withdrawn.contains(soldier.id)) {
                survivors.add(soldier.record().demobilised());
            }
        }
        // Clearing the side keeps a second call from returning the same survivors twice.
        side.clear();
        // raised is reset to 0 before the survivors are enlisted.
        army.party.raised = 0;
        army.party.enlist(survivors);
        // With no survivors the army is set to RETURNING with an empty party, and the loss check
        // in the next tick removes it; with reinforcements on the road it waits for them instead.
        if (survivors.isEmpty()) {
            army.state = army.reinforcements.isEmpty() ? FieldArmyData.State.RETURNING
                    : FieldArmyData.State.WAITING_FOR_REINFORCEMENTS;
        } else if (!won) {
            // A side that lost walks home from the battle site.
            long now = level.m_46467_();
            army.legFrom = battle.site;
            army.legTo = army.origin;
            army.departTick = now;
            army.arriveTick = now + travelTicks(battle.site, army.origin);
            army.provisionProgress = 0;
            army.state = FieldArmyData.State.RETURNING;
        } else if (survivors.size() < Math.max(1,
                (int) Math.ceil(army.desiredTroops * 0.75))) {
            // Fewer than three quarters of the intended troops survived; wait for reinforcements.
            army.state = FieldArmyData.State.WAITING_FOR_REINFORCEMENTS;
        } else {
            // A winner with enough men continues toward its target, or stands as a prepared army
            // if it has none.
            resume(level, army, level.m_46467_());
        }
        data.m_77762_();
        return true;
    }

    /**
     * Ends a siege: the attacking army is always removed, and the defending army is removed only
     * when the village fell.
     */
    public static void finishSiege(ServerLevel level, Battle battle, boolean conquered) {
        FieldArmyData data = FieldArmyData.get(level);
        if (battle.attackerArmyId != null) {
            FieldArmyData.Army army = byId(data, battle.attackerArmyId);
            if (army != null) {
                VillageFaction f = VillageFactionManager.getFaction(army.factionId);
                // After a conquest the attacking faction's arriving reinforcements go to the
                // captured village; after a defeat they go home.
                BlockPos destination = conquered ? battle.defenderCenter : army.origin;
                if (f != null) {
                    // Reinforcements still on the road are filed at the conquered village,
                    // or back at the army's origin after a defeat.
                    for (FieldArmyData.Reinforcement r : army.reinforcements) {
                        for (UUID id : List.copyOf(r.party.standing)) {
                            if (level.m_8791_(id) instanceof AbstractRecruitEntity body) unmark(body);
                        }
                        r.party.dematerialise(level);
                        MarchingProvisions.refund(level, f, r.party);
                        PartyMuster.disband(level, f, destination,
                                r.party.paper.stream().map(AbstractRecruit::demobilised).toList());
                        r.party.paper.clear();
                    }
                }
                // Removing the army drops its record; its own men left the party when
                // claimForBattle handed them to the battle.
                data.armies.remove(army);
            }
        }
        // A defending army survives a failed siege and keeps its record.
        if (conquered && battle.defenderArmyId != null) {
            FieldArmyData.Army defender = byId(data, battle.defenderArmyId);
            if (defender != null) data.armies.remove(defender);
        }
        data.m_77762_();
    }

    /**
     * Armies are matched by faction and by the center key of the home village, not by exact
     * position; the first match in list order is returned.
     */
    public static FieldArmyData.Army armyFrom(FieldArmyData data, String factionId, BlockPos origin) {
        long key = VillageFaction.centerKey(origin);
        for (FieldArmyData.Army a : data.armies) {
            if (a.factionId.equals(factionId) && VillageFaction.centerKey(a.origin) == key) return a;
        }
        return null;
    }

    /**
     * Linear search by army id; null when no army has it.
     */
    public static FieldArmyData.Army byId(FieldArmyData data, UUID id) {
        for (FieldArmyData.Army a : data.armies) if (a.id.equals(id)) return a;
        return null;
    }

    /**
     * Convenience lookup through the level's saved data.
     */
    public static FieldArmyData.Army armyForVillage(ServerLevel level, String factionId, BlockPos origin) {
        return armyFrom(FieldArmyData.get(level), factionId, origin);
    }

    /** The village's prepared army, only while it stands within range of the village. */
    public static FieldArmyData.Army stationaryDefenderAt(ServerLevel level, String factionId, BlockPos center) {
        // Only a prepared, non-empty army within 48 blocks of the village center counts as its
        // standing defender.
        FieldArmyData.Army army = armyForVillage(level, factionId, center);
        if (army == null || army.party.isEmpty() || army.state != FieldArmyData.State.PREPARED) return null;
        return army.at(level.m_46467_()).m_123331_(center) <= 48.0 * 48.0 ? army : null;
    }

    /**
     * Returns a copy, so callers cannot change the saved list through it.
     */
    public static List<FieldArmyData.Army> all(ServerLevel level) {
        return List.copyOf(FieldArmyData.get(level).armies);
    }

    /** Keeps a raiding army's bodies present around the raid center. */
    public static boolean maintainRaidParty(ServerLevel level, FieldArmyData.Army army, BlockPos center) {
        // Returns whether anything changed; bodies placed near the raid center are tagged as this
        // army's.
        return army.party.presenceTick(level, center, VRConfig.COMMON.TROOP_COLUMN_REVEAL_RADIUS.get(),
                body -> mark(body, army));
    }

    /** Marks a body as a raider of this army, aimed at the given center. */
    public static void prepareRaidBody(AbstractRecruitEntity recruit, FieldArmyData.Army army, BlockPos center) {
        // Tags the body as this army's before adding the attacker flag and aim point.
        mark(recruit, army);
        // The VR_Attack keys share the aim point that orderMarch later moves and unmark removes.
        recruit.getPersistentData().m_128379_("VR_Attacker", true);
        recruit.getPersistentData().m_128405_("VR_AttackCX", center.m_123341_());
        recruit.getPersistentData().m_128405_("VR_AttackCY", center.m_123342_());
        recruit.getPersistentData().m_128405_("VR_AttackCZ", center.m_123343_());
        // Gives the body attacker goals so it acts on the stored center.
        AttackGoalEvents.ensureAttackerGoals(recruit);
    }

    /**
     * A raid ends with the army walking home, whether or not it won.
     */
    public static void removeRaidArmy(ServerLevel level, FieldArmyData.Army army, boolean won, BlockPos at) {
        if (army == null) return;
        long now = level.m_46467_();
        // Bodies lose tags and attacker goals before the party leaves the world.
        for (UUID id : List.copyOf(army.party.standing)) {
            if (level.m_8791_(id) instanceof AbstractRecruitEntity recruit) unmark(recruit);
        }
        // Dematerialising puts the surviving men back on paper for the walk home.
        army.party.dematerialise(level);
        army.targetClaimId = null;
        army.targetFactionId = "";
        army.targetCenter = null;
        // The walk starts at the given raid position, or at the abstract position when none is
        // given.
        army.legFrom = at == null ? army.at(now) : at;
        army.legTo = army.origin;
        army.departTick = now;
        army.arriveTick = now + travelTicks(army.legFrom, army.origin);
        army.provisionProgress = 0;
        // The returning army is disbanded in tick when it arrives and no reinforcements are
        // outstanding.
        army.state = FieldArmyData.State.RETURNING;
        FieldArmyData.get(level).m_77762_();
        announce(level, army, army.factionId,
                won ? "[Army] The player-claim assault succeeded; the surviving squad is returning home."
                        : "[Army] The player-claim assault failed; the surviving squad is returning home.", true);
    }

    /** True while an advancing or waiting army of one of the two factions targets the other. */
    public static boolean hasActiveCampaignBetween(ServerLevel level, String a, String b) {
        // A faction never campaigns against itself, and null names match nothing.
        if (level == null || a == null || b == null || a.equals(b)) return false;
        for (FieldArmyData.Army army : FieldArmyData.get(level).armies) {
            if (army == null || army.party.isEmpty() || army.targetCenter == null) continue;
            if (army.state != FieldArmyData.State.ADVANCING
                    && army.state != FieldArmyData.State.WAITING_FOR_REINFORCEMENTS) continue;
            String target = army.targetFactionId;
            // The live owner of the target is also checked, so a target village that changed hands
            // still counts for its new owner.
            String owner = VillageClaimIntegration.getFactionIdAtClaimCenter(level, army.targetCenter);
            // Matching is symmetric: an army of a aimed at b, or of b aimed at a, both count.
            if (pairs(army.factionId, target, a, b) || pairs(army.factionId, owner, a, b)) return true;
        }
        return false;
    }

    /**
     * True when left and right are a and b in either order; any null side fails.
     */
    private static boolean pairs(String left, String right, String a, String b) {
        return left != null && right != null
                && ((left.equals(a) && right.equals(b)) || (left.equals(b) && right.equals(a)));
    }

    /** Whether an active battle still owns this army; an engaged marker without one is stale. */
    private static boolean ownedByLiveBattle(UUID armyId) {
        if (armyId == null) return false;
        // Scans every active battle for this army as either attacker or defender.
        for (Battle battle : BattleData.ACTIVE) {
            if (battle != null && (armyId.equals(battle.attackerArmyId)
                    || armyId.equals(battle.defenderArmyId))) return true;
        }
        return false;
    }

    /** Both positions lie in the same chunk column. */
    private static boolean sameVillage(BlockPos a, BlockPos b) {
        // Compares chunk columns by shifting by 4; x 16 and x 31 are both in chunk 1, and x -1 is
        // in chunk -1, not 0.
        return a != null && b != null
                && (a.m_123341_() >> 4) == (b.m_123341_() >> 4)
                && (a.m_123343_() >> 4) == (b.m_123343_() >> 4);
    }

    /** Whether a marked body still belongs to a live army; stale marks are cleared. */
    public static boolean isOnLiveArmy(ServerLevel level, Entity entity) {
        // Only bodies tagged as army members can belong to a live army.
        if (entity == null || !entity.getPersistentData().m_128471_(TAG_ARMY)) return false;
        // Without a level the army cannot be looked up, so the tag is trusted as it stands.
        if (level == null) return true;
        UUID id;
        // An id that is not a valid UUID strips the body's army tags.
        try {
            id = UUID.fromString(entity.getPersistentData().m_128461_(TAG_ARMY_ID));
        } catch (IllegalArgumentException invalid) {
            demobilise(entity);
            return false;
        }
        // The body must still be listed as standing in the army or in one of its reinforcement
        // parties.
        FieldArmyData.Army army = byId(FieldArmyData.get(level), id);
        if (army != null && (army.party.standing.contains(entity.m_20148_())
                || army.reinforcements.stream().anyMatch(r -> r.party.standing.contains(entity.m_20148_())))) {
            return true;
        }
        // Otherwise the tags are stale and are removed.
        demobilise(entity);
        return false;
    }

    /**
     * Used after waiting or a won battle to continue the campaign from the current position.
     */
    private static void resume(ServerLevel level, FieldArmyData.Army a, long now) {
        // With no target the army just stands where it is as a prepared army.
        if (a.targetCenter == null) {
            a.state = FieldArmyData.State.PREPARED;
            return;
        }
        BlockPos from = a.at(now);
        a.legFrom = from;
        a.legTo = a.targetCenter;
        a.departTick = now;
        a.arriveTick = now + travelTicks(from, a.targetCenter);
        a.provisionProgress = 0;
        a.state = FieldArmyData.State.ADVANCING;
    }

    /**
     * Ends an army at home: tags are removed, the party leaves the world, food is refunded, and
     * every man goes back to the origin village.
     */
    private static void disband(ServerLevel level, FieldArmyData data, FieldArmyData.Army a) {
        for (UUID id : List.copyOf(a.party.standing)) {
            if (level.m_8791_(id) instanceof AbstractRecruitEntity r) unmark(r);
        }
        a.party.dematerialise(level);
        VillageFaction f = VillageFactionManager.getFaction(a.factionId);
        // If the faction is gone nothing is refunded or filed, and the men are dropped with the
        // record.
        if (f != null) {
            MarchingProvisions.refund(level, f, a.party);
            PartyMuster.disband(level, f, a.origin, a.party.paper.stream().map(AbstractRecruit::demobilised).toList());
            // Reinforcements on the road are refunded and filed at the origin too, even though
            // they never reached the army.
            for (FieldArmyData.Reinforcement r : a.reinforcements) {
                r.party.dematerialise(level);
                MarchingProvisions.refund(level, f, r.party);
                PartyMuster.disband(level, f, a.origin, r.party.paper.stream().map(AbstractRecruit::demobilised).toList());
                r.party.paper.clear();
            }
        }
        // Clearing happens whether or not the faction still exists.
        a.reinforcements.clear();
        a.party.paper.clear();
        data.armies.remove(a);
    }

    /** Files an arrived reinforcing army into the host village as abstract recruits. */
    private static void settleReinforcement(ServerLevel level, FieldArmyData data, FieldArmyData.Army army) {
        // Bodies lose their army tags before the men are filed on paper.
        for (UUID id : List.copyOf(army.party.standing)) {
            if (level.m_8791_(id) instanceof AbstractRecruitEntity r) unmark(r);
        }
        army.party.dematerialise(level);
        // The host is the faction the army was sent to reinforce.
        VillageFaction host = VillageFactionManager.getFaction(army.targetFactionId);
        VillageFaction owner = VillageFactionManager.getFaction(army.factionId);
        // Leftover food goes back to the sending faction.
        if (owner != null) MarchingProvisions.refund(level, owner, army.party);
        // The host's members are told how many men arrived before they are filed.
        if (host != null) {
            SiegeWatch.announceReinforcement(level, army.targetCenter, army.factionId,
                    army.party.paper.size());
            for (AbstractRecruit man : List.copyOf(army.party.paper)) {
                // Men from another faction are filed as lent by that faction; a faction
                // reinforcing its own village files them normally.
                AbstractRecruit filed = army.factionId.equals(host.id)
                        ? man.demobilised() : man.demobilised().lentBy(army.factionId);
                host.addAbstractRecruit(army.targetCenter, filed);
            }
            VillageFactionSaveData.get(level).m_77762_();
        } else if (owner != null) {
            PartyMuster.disband(level, owner, army.origin,
                    army.party.paper.stream().map(AbstractRecruit::demobilised).toList());
        }
        army.party.paper.clear();
        data.armies.remove(army);
    }

    /**
     * Tags the body with this army's id and faction and gives it the shared placeholder owner used
     * for faction-run recruits.
     */
    private static void mark(AbstractRecruitEntity body, FieldArmyData.Army a) {
        body.getPersistentData().m_128379_(TAG_ARMY, true);
        body.getPersistentData().m_128359_(TAG_ARMY_ID, a.id.toString());
        body.getPersistentData().m_128359_("VillageFactionID", a.factionId);
        // The placeholder owner lets unmark tell these bodies apart from recruits owned by
        // players.
        body.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
        body.setIsOwned(true);
        body.m_21530_();
    }

    /**
     * Clears every army and march tag, including the aim point, and removes attacker goals.
     */
    private static void unmark(AbstractRecruitEntity r) {
        r.getPersistentData().m_128473_(TAG_ARMY);
        r.getPersistentData().m_128473_(TAG_ARMY_ID);
        r.getPersistentData().m_128473_(TAG_MARCH_READY);
        r.getPersistentData().m_128473_(TAG_MARCH_GAP);
        r.getPersistentData().m_128473_("VR_AttackCX");
        r.getPersistentData().m_128473_("VR_AttackCY");
        r.getPersistentData().m_128473_("VR_AttackCZ");
        AttackGoalEvents.removeAttackerGoals(r);
        // Ownership is reset only when the placeholder owner is set, so recruits owned by someone
        // else keep their owner.
        if (VillageFactionManager.FAKE_OWNER.equals(r.getOwnerUUID())) {
            r.setOwnerUUID(Optional.empty());
            r.setIsOwned(false);
        }
    }

    /**
     * Only recruit entities carry these tags; other entities are left untouched.
     */
    private static void demobilise(Entity entity) {
        if (entity instanceof AbstractRecruitEntity recruit) {
            unmark(recruit);
            return;
        }
    }

    /**
     * March orders for the army's own party; reinforcement parties use the overload below with
     * their own target.
     */
    private static void march(ServerLevel level, FieldArmyData.Army a, BlockPos to) {
        march(a.party, level, to);
    }

    /**
     * Loops over the ids in standing; ids whose entity is not a loaded recruit are skipped.
     */
    private static void march(MarchingParty party, ServerLevel level, BlockPos to) {
        for (UUID id : party.standing) {
            if (!(level.m_8791_(id) instanceof AbstractRecruitEntity r)) continue;
            // Dying bodies and bodies busy with a target are not given march orders, so fighting
            // is not interrupted.
            if (r.m_21224_() || r.m_5448_() != null) continue;
            orderMarch(r, to);
        }
    }

    /** Readies a recruit for the column once, then moves its aim point when the target drifts beyond the rally slack. */
    private static void orderMarch(AbstractRecruitEntity r, BlockPos to) {
        CompoundTag data = r.getPersistentData();
        // Readying runs once per body; after that the march-ready flag skips it until unmark
        // clears it.
        if (!data.m_128471_(TAG_MARCH_READY)) {
            r.setIsFollowing(false);
            r.setFollowState(0);
            r.setProtectUUID(Optional.empty());
            r.clearHoldPos();
            r.clearMovePos();
            r.setShouldMount(false);
            r.setShouldRest(false);
            r.setFleeing(false);
            r.m_21573_().m_26573_();
            data.m_128379_(TAG_MARCH_READY, true);
        }
        // Column goals are ensured on every call, not only the first.
        AttackGoalEvents.ensureColumnGoals(r);
        int slack = VRConfig.COMMON.TROOP_COLUMN_RALLY_SLACK.get();
        // A missing aim key reads as 0, so a body with no stored aim point aims at 0,0,0 and is
        // normally updated at once.
        BlockPos aimed = new BlockPos(data.m_128451_("VR_AttackCX"),
                data.m_128451_("VR_AttackCY"), data.m_128451_("VR_AttackCZ"));
        // The aim point moves only when the target is at least the slack away; with a slack of 8,
        // a 5-block drift keeps the old aim and a 10-block drift replaces it.
        if (aimed.m_123331_(to) < (double) slack * slack) return;
        data.m_128405_("VR_AttackCX", to.m_123341_());
        data.m_128405_("VR_AttackCY", to.m_123342_());
        data.m_128405_("VR_AttackCZ", to.m_123343_());
    }

    /**
     * Linear interpolation with each coordinate rounded to the nearest block.
     */
    private static BlockPos interpolate(BlockPos from, BlockPos to, double progress) {
        // Progress is clamped, so a party past its arrival tick stays at the target.
        double p = Math.max(0.0, Math.min(1.0, progress));
        return new BlockPos((int) Math.round(from.m_123341_() + (to.m_123341_() - from.m_123341_()) * p),
                (int) Math.round(from.m_123342_() + (to.m_123342_() - from.m_123342_()) * p),
                (int) Math.round(from.m_123343_() + (to.m_123343_() - from.m_123343_()) * p));
    }

    /**
     * When the level does not report the position as loaded, the input is returned unchanged;
     * otherwise its height is set to the WORLD_SURFACE heightmap at that column.
     */
    private static BlockPos ground(ServerLevel level, BlockPos p) {
        if (!level.m_143340_(p)) return p;
        return new BlockPos(p.m_123341_(), level.m_6924_(Heightmap.Types.WORLD_SURFACE, p.m_123341_(), p.m_123343_()), p.m_123343_());
    }

    /**
     * Straight-line distance at 0.14 blocks per tick, at least 40 ticks: a 3-block leg gives 21,
     * raised to 40, while 1400 blocks gives 10000 ticks.
     */
    private static int travelTicks(BlockPos a, BlockPos b) {
        return (int) Math.max(40L, Math.round(Math.sqrt(a.m_123331_(b)) / BLOCKS_PER_TICK));
    }

    /**
     * Integer division truncates toward zero on each axis, so for x -3 and 0 the midpoint is -1.
     */
    private static BlockPos midpoint(BlockPos a, BlockPos b) {
        return new BlockPos((a.m_123341_() + b.m_123341_()) / 2, (a.m_123342_() + b.m_123342_()) / 2, (a.m_123343_() + b.m_123343_()) / 2);
    }

    /**
     * Decides when an advancing army has reached its target's claim.
     */
    private static boolean hasEnteredTargetClaim(ServerLevel level, FieldArmyData.Army army, long now) {
        RecruitsClaim claim = VillageClaimIntegration.getClaimAt(level, army.targetCenter);
        // With no claim at the target, arrival is purely by time.
        if (claim == null) return now >= army.arriveTick;
        // While no bodies are in the world, the abstract position's chunk must lie inside the
        // claim.
        if (!army.party.isMaterialised()) return claim.containsChunk(new ChunkPos(army.at(now)));
        // With bodies present, one living body inside the claim is enough.
        for (UUID id : army.party.standing) {
            Entity entity = level.m_8791_(id);
            if (entity != null && entity.m_6084_() && claim.containsChunk(new ChunkPos(entity.m_20183_()))) {
                return true;
            }
        }
        return false;
    }

    private static void announce(ServerLevel level, FieldArmyData.Army army,
                                 String recipientFaction, String text, boolean armySide) {
        // An empty or missing faction means no one is told, as after a recall clears the target.
        if (recipientFaction == null || recipientFaction.isEmpty()) return;
        // Both labels run the same join command for this army's id; only the wording differs
        // between the army's own side and the defenders.
        Component button = Component.m_237113_(armySide ? " [JOIN ARMY]" : " [DEFEND]")
                .m_130938_(s -> s.m_131140_(ChatFormatting.GREEN).m_131162_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/vrarmy join " + army.id)));
        // Every online player is checked; team names are compared as faction ids.
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            String team = player.m_5647_() == null ? null : player.m_5647_().m_5758_();
            // Players on the recipient faction's team or an allied team get the message with the
            // button attached.
            if (team != null && Allies.isSelfOrAlly(recipientFaction, team)) {
                player.m_213846_(Component.m_237113_(text).m_130940_(ChatFormatting.GOLD).m_7220_(button));
            }
        }
    }
}
