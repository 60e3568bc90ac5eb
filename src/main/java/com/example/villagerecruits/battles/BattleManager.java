package com.example.villagerecruits.battles;

import com.example.villagerecruits.announce.VillagePerishAnnouncements;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.claim.VillageFastConquest;
import com.example.villagerecruits.command.FieldCaptain;
import com.example.villagerecruits.command.Morale;
import com.example.villagerecruits.command.Refuge;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.Contract;
import com.example.villagerecruits.data.BattleSaveData;
import com.example.villagerecruits.data.CommanderSaveData;
import com.example.villagerecruits.data.FieldArmyData;
import com.example.villagerecruits.data.VillageCenterOwnershipData;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.diplomacy.Allies;
import com.example.villagerecruits.diplomacy.AssaultManager;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.economy.VillagePopulationLedger;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.events.AttackGoalEvents;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.faction.WarReaction;
import com.example.villagerecruits.npcgroups.AttackGroupManager;
import com.example.villagerecruits.npcgroups.DeployEligibility;
import com.example.villagerecruits.npcgroups.EliteQuota;
import com.example.villagerecruits.npcgroups.FieldArmyManager;
import com.example.villagerecruits.npcgroups.TroopColumnManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.npcgroups.VillageUnderAttack;
import com.example.villagerecruits.party.PartyMuster;
import com.example.villagerecruits.sky.AirWingManager;
import com.example.villagerecruits.structures.TerrainRelief;
import com.example.villagerecruits.tanks.TankManager;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.world.OfflineActionThrottle;
import com.example.villagerecruits.world.PlayerSimulationRange;
import com.example.villagerecruits.world.VillageChunkLoader;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Team;

public final class BattleManager {
    private BattleManager() {}

    /** Re-evaluate active battles every 2 seconds. */
    public static final int INTERVAL_TICKS = 40;

    /** A home base counts as garrisoned out to this radius (blocks). */
    private static final double GARRISON_RADIUS = 120.0;

    /** Never fight a battle this close to either village centre. */
    private static final double HOME_CLEARANCE = 128.0;

    /**
     * Battles started during advance() are buffered here and merged in after the
     * iterator closes, so adding mid-advance never throws a ConcurrentModificationException.
     */
    private static final List<Battle> QUEUED_BATTLES = new ArrayList<>();

    /** Debug elite tagging; off. */
    private static final boolean DEBUG_ELITES = false;

    /** A soldier this close to home when released simply stays (blocks). */
    private static final double ALREADY_HOME_RADIUS = 48.0;

    // ===================================================================
    //  Entry point — called opportunistically by other modules
    // ===================================================================

    public enum FightAttempt {
        /** A battle was opened or staged. */
        OPENED,
        /** The roll said "no", a side is engaged or besieged, or a cooldown is holding. */
        DECLINED,
        /** No fight can be opened: battles are off, no site exists, or a side lacks troops. */
        IMPOSSIBLE}

    /** Roll whether two villages fight; most calls do nothing. */
    public static FightAttempt maybeFight(ServerLevel level,
                                           VillageFaction attacker, BlockPos attackerCenter,
                                           VillageFaction defender, BlockPos defenderCenter) {
        return attemptFight(level, attacker, attackerCenter, defender, defenderCenter, null);
    }

    /** An order-driven fight, so the order is never left hanging for lack of chance. */
    public static FightAttempt orderFight(ServerLevel level,
                                           VillageFaction attacker, BlockPos attackerCenter,
                                           VillageFaction defender, BlockPos defenderCenter) {
        FightAttempt big = attemptFight(level, attacker, attackerCenter, defender,
                defenderCenter, BattleKind.BATTLEFIELD);
        if (big != FightAttempt.IMPOSSIBLE) return big;
        return attemptFight(level, attacker, attackerCenter, defender, defenderCenter,
                BattleKind.SKIRMISH);
    }

    /** Shared engine; {@code forced} bypasses the roll so callers decide when to fight. */
    private static FightAttempt attemptFight(ServerLevel level,
                                              VillageFaction attacker, BlockPos attackerCenter,
                                              VillageFaction defender, BlockPos defenderCenter,
                                              BattleKind forced) {
        if (!VRConfig.COMMON.BATTLES_ENABLED.get()) return FightAttempt.IMPOSSIBLE;
        if (level == null || attacker == null || defender == null) return FightAttempt.IMPOSSIBLE;
        long now = level.m_46467_();
        if (BattleData.isEngaged(attacker.id) || BattleData.isEngaged(defender.id)) return FightAttempt.DECLINED; // the field is occupied
        if (BattleData.onCooldown(attacker.id, defender.id, now)) return FightAttempt.DECLINED; // it just happened
        // A village under any siege stands and fights at home; it offers no field battle.
        if (isBesieged(level, attacker.id, attackerCenter) || isBesieged(level, defender.id, defenderCenter)) return FightAttempt.DECLINED;

        BattleKind kind;
        if (forced != null) {
            kind = forced;
        } else {
            double roll = level.f_46441_.m_188500_();
            if (roll < VRConfig.COMMON.BATTLEFIELD_CHANCE.get()) {
                kind = BattleKind.BATTLEFIELD;
            } else if (roll < VRConfig.COMMON.BATTLEFIELD_CHANCE.get() + VRConfig.COMMON.SKIRMISH_CHANCE.get()) {
                kind = BattleKind.SKIRMISH;
            } else {
                return FightAttempt.DECLINED; // the borderlands are quiet
            }
        }

        // Pick the field; an unwatched field is fought abstractly.
        BlockPos site = chooseSite(level, kind, attackerCenter, defenderCenter);
        if (site == null) return FightAttempt.IMPOSSIBLE; // no clear ground between the homes
        boolean fieldWatched = PlayerSimulationRange.contains(level, site);
        if (!fieldWatched) {
            Battle abstractBattle = startAbstract(level, kind, attacker, attackerCenter,
                    defender, defenderCenter, site);
            if (abstractBattle != null) return FightAttempt.OPENED;
            if (awake(level, attackerCenter) && awake(level, defenderCenter)) return FightAttempt.IMPOSSIBLE;
        }
        if (fieldWatched && (awake(level, attackerCenter) && awake(level, defenderCenter))) {
            return start(level, kind, attacker, attackerCenter, defender, defenderCenter, site) != null
                    ? FightAttempt.OPENED : FightAttempt.IMPOSSIBLE;
        }
        // A side is asleep: stage the battle until both wake, if offline loading is enabled.
        if (!VRConfig.COMMON.OFFLINE_BATTLE_LOADING_ENABLED.get()) return FightAttempt.IMPOSSIBLE;
        stage(level, kind, attacker.id, attackerCenter, defender.id, defenderCenter, site, now);
        return FightAttempt.OPENED;
    }

    /**
     * The gate a <em>siege</em> passes through before any man marches. When a field
     * battle is required, the first attempt opens a battle in the field; once that
     * battle has been won, the siege is authorised, so the next attempt against that
     * village marches straight in. When no field battle is required, the siege goes
     * ahead unless a rolled field battle opens instead.
     *
     * @return {@code true} when the siege may go ahead now.
     */
    public static boolean gateSiege(ServerLevel level, VillageFaction attacker, BlockPos attackerCenter,
                                    VillageFaction defender, BlockPos defenderCenter) {
        if (level == null || attacker == null || defender == null || defenderCenter == null) return true;
        if (!VRConfig.COMMON.BATTLE_REQUIRE_BEFORE_SIEGE.get())
            return maybeFight(level, attacker, attackerCenter, defender, defenderCenter) != FightAttempt.OPENED;
        long now = level.m_46467_();
        if (BattleData.siegeAuthorized(attacker.id, defenderCenter, now)) return true;
        FightAttempt attempt = maybeFight(level, attacker, attackerCenter, defender, defenderCenter);
        if (attempt == FightAttempt.IMPOSSIBLE) {
            // No field can exist at all: let the siege go.
            BattleData.authorizeSiege(attacker.id, defenderCenter,
                    now + VRConfig.COMMON.BATTLE_SIEGE_AUTH_TICKS.get());
            return true;
        }
        return false;
    }

    /**
     * The verdict on a would-be siege. {@code besiegeNow} means it may march and
     * launch for real; otherwise {@code message} says why not.
     */
    public record OrderVerdict(boolean besiegeNow, String message) {}

    /**
     * Decide, before the column forms, whether this siege may go ahead now or an
     * army must first win the field.
     */
    public static OrderVerdict gateSiegeForOrder(ServerLevel level, VillageFaction attacker, BlockPos attackerCenter,
                                                 VillageFaction defender, BlockPos defenderCenter,
                                                 int requestedTroops) {
        if (level == null || attacker == null || defender == null || defenderCenter == null)
            return new OrderVerdict(true, null);
        if (!VRConfig.COMMON.BATTLE_REQUIRE_BEFORE_SIEGE.get())
            return new OrderVerdict(true, null);   // off: siege the town directly

        long now = level.m_46467_();
        if (BattleData.siegeAuthorized(attacker.id, defenderCenter, now))
            return new OrderVerdict(true, null);

        FightAttempt attempt = orderFight(level, attacker, attackerCenter, defender, defenderCenter);
        switch (attempt) {
            case IMPOSSIBLE -> {
                // No field can exist at all, so a battle would be mere delay: let the siege go.
                BattleData.authorizeSiege(attacker.id, defenderCenter,
                        now + VRConfig.COMMON.BATTLE_SIEGE_AUTH_TICKS.get());
                return new OrderVerdict(true, null);
            }
            case OPENED -> {
                if (requestedTroops > 0)
                    BattleData.rememberOrderedTroops(attacker.id, defenderCenter, requestedTroops);
                Battle b = liveBattleBetween(attacker.id, defender.id);
                String where = b != null
                        ? " at " + b.site.m_123341_() + ", " + b.site.m_123343_() : "";
                return new OrderVerdict(false, "Our army marches to meet them in the field" + where
                        + ". Win there and the siege begins.");
            }
            default -> {
                // No field opened: tell the player why.
                String why = gateRefusalReason(level, attacker, defenderCenter);
                return new OrderVerdict(false, why);
            }
        }
    }

    /**
     * Whether this side has enough fit soldiers to afford a battle right now, and the
     * arithmetic behind it, so a player can see why no battle can be raised.
     */
    public static String describeBattleReadiness(ServerLevel level, String factionId, BlockPos center) {
        var g = VillageNPCGroupManager.findVillageGroupNear(level, factionId, center, GARRISON_RADIUS);
        if (g == null) return "no village group here";
        int keep = VRConfig.COMMON.BATTLE_KEEP_GARRISON.get();
        int min = VRConfig.COMMON.BATTLE_MIN_TROOPS.get();
        int held = DeployEligibility.countHeldBack(level, g.members, g.leader);
        int loaded = 0;
        for (UUID id : DeployEligibility.filterDeployable(level, g.members, g.leader)) {
            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity r && !r.m_21224_()
                    && !(r instanceof AbstractWorkerEntity)) loaded++;
        }
        int spare = Math.max(0, loaded - keep);
        String verdict = spare >= min ? "CAN give battle" : "CANNOT give battle (needs " + (min - spare) + " more)";
        return g.members.size() + " members, " + held + " hold their posts, " + loaded
                + " loaded soldiers, keep " + keep + " -> " + spare + " spare, needs " + min + " => " + verdict;
    }

    private static Battle liveBattleBetween(String a, String b) {
        for (Battle x : BattleData.ACTIVE) {
            if (x.isOver()) continue;
            if ((x.attackerFactionId.equals(a) && x.defenderFactionId.equals(b))
                    || (x.attackerFactionId.equals(b) && x.defenderFactionId.equals(a)))
                return x;
        }
        return null;
    }

    /**
     * Why a siege may not march right now. Returns null when it may, so the
     * player is told the true reason.
     */
    public static String gateRefusalReason(ServerLevel level, VillageFaction attacker, BlockPos defenderCenter) {
        if (level == null || attacker == null) return null;
        if (!VRConfig.COMMON.BATTLE_REQUIRE_BEFORE_SIEGE.get()) return null;
        if (BattleData.siegeAuthorized(attacker.id, defenderCenter, level.m_46467_())) return null;
        if (BattleData.isEngaged(attacker.id))
            return "Your army is already committed to a battle in the field.";
        for (Battle b : BattleData.ACTIVE) {
            if (!b.isOver() && (b.attackerFactionId.equals(attacker.id)
                    || b.defenderFactionId.equals(attacker.id))) {
                return "A battle is being fought at " + b.site.m_123341_() + ", " + b.site.m_123343_()
                        + " \u2014 win it and the siege may begin.";
            }
        }
        long now = level.m_46467_();
        long left = Math.max(
                BattleData.cooldownLeft(attacker.id, defenderId(level, defenderCenter), now),
                BattleData.siegeBlockLeft(attacker.id, defenderCenter, now));
        if (left > 0) return "Your army fought here too recently. It will march again in " + formatTicks(left) + ".";
        return "Your army must meet theirs in the open field before it can besiege this village.";
    }

    /** The defending village's faction id at this centre, if one is claimed there. */
    private static String defenderId(ServerLevel level, BlockPos center) {
        try { return VillageClaimIntegration.getFactionIdAt(level, center); }
        catch (Throwable t) { return ""; }
    }

    /** Render a tick count as plain minutes/seconds. */
    public static String formatTicks(long ticks) {
        long secs = (ticks + 19) / 20;
        if (secs < 60) return secs + (secs == 1 ? " second" : " seconds");
        long mins = (secs + 59) / 60;
        return mins + (mins == 1 ? " minute" : " minutes");
    }

    /**
     * A village standing under ANY siege stands and fights at home; it owes no field
     * army. True when the faction is party to any siege, or its village here is under attack.
     */
    private static boolean isBesieged(ServerLevel level, String factionId, BlockPos center) {
        if (factionId == null) return false;
        for (SiegeWatch.Contest c : SiegeWatch.all()) {
            if (c == null) continue;
            if (factionId.equals(c.defenderFactionId) || factionId.equals(c.attackerFactionId)) return true;
        }
        // Best-effort: a live attack on this village's centre.
        if (center == null) return false;
        try { return VillageUnderAttack.isUnderAttack(level, factionId, center); }
        catch (Throwable ignored) { return false; }
    }

    // ===================================================================
    //  Start a battle between two armies
    // ===================================================================

    /**
     * Start a battle of the given kind between two villages: pick a site and fight it
     * with real troops when the field and both homes are loaded, otherwise abstractly.
     * Returns {@code null} when no site exists or a side has too few fit troops.
     */
    public static Battle start(ServerLevel level, BattleKind kind,
                               VillageFaction attacker, BlockPos attackerCenter,
                               VillageFaction defender, BlockPos defenderCenter) {
        BlockPos site = chooseSite(level, kind, attackerCenter, defenderCenter);
        if (site == null) return null;
        if (PlayerSimulationRange.contains(level, site)
                && awake(level, attackerCenter) && awake(level, defenderCenter))
            return start(level, kind, attacker, attackerCenter,
                    defender, defenderCenter, site);
        return startAbstract(level, kind, attacker, attackerCenter,
                defender, defenderCenter, site);
    }

    /** Internal form on a chosen site, fought with real troops. */
    private static Battle start(ServerLevel level, BattleKind kind,
                                VillageFaction attacker, BlockPos attackerCenter,
                                VillageFaction defender, BlockPos defenderCenter,
                                BlockPos site) {
        // Re-evaluate the ground once both sides are loaded.
        BlockPos dry = chooseSite(level, kind, attackerCenter, defenderCenter);
        if (dry != null) {
            site = dry;
            VillageChunkLoader.hold(level, site, 8 * 20L, "battle: field");
        } else if (!siteIsLand(level, site)) {
            return null; // a loaded pair with no usable dry field waits for better ground
        }

        // Materialize recruits still pending in either village's ledger before counting the force.
        VillagePopulationLedger.materializePendingRecruits(level, attacker, attackerCenter);
        VillagePopulationLedger.materializePendingRecruits(level, defender, defenderCenter);

        // Pick the army now, but announce only after the final site is known.
        int wanted = (kind == BattleKind.BATTLEFIELD)
                ? VRConfig.COMMON.BATTLEFIELD_TROOPS.get()
                : VRConfig.COMMON.SKIRMISH_TROOPS.get();
        List<UUID> att = pickTroops(level, attacker.id, attackerCenter, wanted, kind);
        List<UUID> def = pickTroops(level, defender.id, defenderCenter, wanted, kind);

        // Commanders join on top of the picked troops when configured.
        int wantCmd = VRConfig.COMMON.BATTLE_COMMANDERS_JOINING.get();
        att.addAll(pickCommanders(level, attackerCenter,
                VillageNPCGroupManager.findVillageGroupNear(level, attacker.id, attackerCenter, GARRISON_RADIUS),
                wantCmd));
        def.addAll(pickCommanders(level, defenderCenter,
                VillageNPCGroupManager.findVillageGroupNear(level, defender.id, defenderCenter, GARRISON_RADIUS),
                wantCmd));

        int min = VRConfig.COMMON.BATTLE_MIN_TROOPS.get();
        if (att.size() < min || def.size() < min) return null;

        long now = level.m_46467_();
        long duration = ((kind == BattleKind.BATTLEFIELD)
                ? VRConfig.COMMON.BATTLEFIELD_DURATION_TICKS.get()
                : VRConfig.COMMON.SKIRMISH_DURATION_TICKS.get()).longValue();

        // Settle the ground height so troops and announcement mean the same place.
        BlockPos ground = VRSpawn.groundSpotNearHeight(
                level, site.m_123341_(), site.m_123342_(), site.m_123343_());
        if (ground != null) site = new BlockPos(site.m_123341_(), ground.m_123342_(), site.m_123343_());

        Battle b = new Battle(kind, attacker.id, defender.id, site,
                attackerCenter, defenderCenter, now, now + duration);
        b.attackers.addAll(att);
        b.defenders.addAll(def);
        b.attackerStart = att.size();
        b.defenderStart = def.size();
        b.attackersAlive = b.attackerStart;
        b.defendersAlive = b.defenderStart;

        // Deploy both sides on the site and tag every member as in battle; the tag is
        // reasserted every tick for stragglers.
        double deploy = VRConfig.COMMON.BATTLE_DEPLOY_DISTANCE.get();
        AttackGroupManager.deployAsAttackers(level, attacker.id, att, site, deploy);
        AttackGroupManager.deployAsAttackers(level, defender.id, def, site, deploy);
        for (UUID id : b.everyone()) {
            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity r)
                r.getPersistentData().m_128379_("VR_Battle", true);
        }

        BattleData.ACTIVE.add(b);
        BattleData.markDirty();
        hold(level, b);
        announce(level, b, "A " + kind.key() + " has broken out between "
                + name(level, attacker.id) + " and " + name(level, defender.id) + ".");

        inviteToJoin(level, b);
        return b;
    }

    /**
     * Start the same kind of fight with no entities: both sides are raised from the
     * village ledgers and the battle is simulated until a player comes within range.
     */
    private static Battle startAbstract(ServerLevel level, BattleKind kind,
                                        VillageFaction attacker, BlockPos attackerCenter,
                                        VillageFaction defender, BlockPos defenderCenter,
                                        BlockPos site) {
        int wanted = kind == BattleKind.BATTLEFIELD
                ? VRConfig.COMMON.BATTLEFIELD_TROOPS.get()
                : VRConfig.COMMON.SKIRMISH_TROOPS.get();
        int keep = VRConfig.COMMON.BATTLE_KEEP_GARRISON.get();
        int min = VRConfig.COMMON.BATTLE_MIN_TROOPS.get();
        int attAvailable = PartyMuster.spareMen(level, attacker, attackerCenter, keep, false);
        int defAvailable = PartyMuster.spareMen(level, defender, defenderCenter, keep, false);
        if (attAvailable < min || defAvailable < min) return null;
        List<AbstractRecruit> att = PartyMuster.raise(level, attacker, attackerCenter,
                Math.min(wanted, attAvailable), keep, false);
        List<AbstractRecruit> def = PartyMuster.raise(level, defender, defenderCenter,
                Math.min(wanted, defAvailable), keep, false);
        if (att.size() < min || def.size() < min) {
            // Too few men raised: return both parties to their villages.
            PartyMuster.disband(level, attacker, attackerCenter, att);
            PartyMuster.disband(level, defender, defenderCenter, def);
            return null;
        }

        long now = level.m_46467_();
        long duration = (kind == BattleKind.BATTLEFIELD
                ? VRConfig.COMMON.BATTLEFIELD_DURATION_TICKS.get()
                : VRConfig.COMMON.SKIRMISH_DURATION_TICKS.get()).longValue();
        Battle b = new Battle(kind, attacker.id, defender.id, site,
                attackerCenter, defenderCenter, now, now + duration);
        b.abstractMode = true;
        b.abstractLastTick = now;
        b.combatBeginsAt = now + VRConfig.COMMON.ABSTRACT_BATTLE_JOIN_GRACE_TICKS.get();
        for (AbstractRecruit r : att) {
            AbstractBattleCombatant combatant = AbstractBattleCombatant.capture(
                    attacker.id, attackerCenter, r, now);
            b.abstractAttackers.add(combatant);
            b.attackers.add(combatant.id);
        }
        for (AbstractRecruit r : def) {
            AbstractBattleCombatant combatant = AbstractBattleCombatant.capture(
                    defender.id, defenderCenter, r, now);
            b.abstractDefenders.add(combatant);
            b.defenders.add(combatant.id);
        }
        // Militia tops up each side to 110% of the other side's regulars.
        int attackerNeed = Math.max(0, (int) Math.ceil(b.abstractDefenders.size() * 1.1) - b.abstractAttackers.size());
        int defenderNeed = Math.max(0, (int) Math.ceil(b.abstractAttackers.size() * 1.1) - b.abstractDefenders.size());
        MilitiaManager.reinforce(level, b, attacker,
                attackerCenter, b.abstractAttackers, attackerNeed, now);
        MilitiaManager.reinforce(level, b, defender,
                defenderCenter, b.abstractDefenders, defenderNeed, now);
        AbstractBattleAssets.deploy(
                level, b, attacker, attackerCenter, true);
        AbstractBattleAssets.deploy(
                level, b, defender, defenderCenter, false);
        b.attackerStart = b.attackers.size();
        b.defenderStart = b.defenders.size();
        b.attackersAlive = b.attackerStart;
        b.defendersAlive = b.defenderStart;
        BattleData.ACTIVE.add(b);
        BattleData.markDirty();
        announce(level, b, "A " + kind.key() + " has broken out between "
                + name(level, attacker.id) + " and " + name(level, defender.id) + ".");
        inviteToJoin(level, b);
        return b;
    }

    /**
     * Start an abstract field battle between two marching armies that have met.
     * Returns null when either army is empty, engaged, not ready, or yields no men.
     */
    public static Battle startArmyBattle(
            ServerLevel level, FieldArmyData.Army attackerArmy,
            FieldArmyData.Army defenderArmy, BlockPos site) {
        if (level == null || attackerArmy == null || defenderArmy == null || site == null) return null;
        if (attackerArmy.party.isEmpty() || defenderArmy.party.isEmpty()) return null;
        if (BattleData.isEngaged(attackerArmy.factionId) || BattleData.isEngaged(defenderArmy.factionId)) return null;
        if (!FieldArmyManager.readyForBattle(level, attackerArmy)
                || !FieldArmyManager.readyForBattle(level, defenderArmy)) return null;
        List<AbstractRecruit> attackers = FieldArmyManager.claimForBattle(level, attackerArmy);
        List<AbstractRecruit> defenders = FieldArmyManager.claimForBattle(level, defenderArmy);
        if (attackers.isEmpty() || defenders.isEmpty()) return null;
        long now = level.m_46467_();
        Battle b = new Battle(BattleKind.BATTLEFIELD, attackerArmy.factionId,
                defenderArmy.factionId, site, attackerArmy.origin, defenderArmy.origin,
                now, now + VRConfig.COMMON.BATTLEFIELD_DURATION_TICKS.get());
        b.abstractMode = true;
        b.abstractLastTick = now;
        b.combatBeginsAt = now + VRConfig.COMMON.ABSTRACT_BATTLE_JOIN_GRACE_TICKS.get();
        b.attackerArmyId = attackerArmy.id;
        b.defenderArmyId = defenderArmy.id;
        // Both armies stand on the field while they fight; a winner marches on from here.
        attackerArmy.legFrom = attackerArmy.legTo = defenderArmy.legFrom = defenderArmy.legTo = site;
        addArmyCombatants(b.abstractAttackers, b.attackers, attackers,
                attackerArmy.factionId, attackerArmy.origin, now);
        addArmyCombatants(b.abstractDefenders, b.defenders, defenders,
                defenderArmy.factionId, defenderArmy.origin, now);
        b.attackerStart = b.attackersAlive = b.attackers.size();
        b.defenderStart = b.defendersAlive = b.defenders.size();
        // Armies meeting in the field get no militia; only their vehicles deploy.
        AbstractBattleAssets.deploy(level, b,
                VillageFactionManager.getFaction(attackerArmy.factionId), attackerArmy.origin, true);
        AbstractBattleAssets.deploy(level, b,
                VillageFactionManager.getFaction(defenderArmy.factionId), defenderArmy.origin, false);
        BattleData.ACTIVE.add(b);
        BattleData.markDirty();
        announce(level, b, "" + name(level, attackerArmy.factionId) + " and "
                + name(level, defenderArmy.factionId) + " have met in the field at "
                + site.m_123341_() + ", " + site.m_123343_() + ".");
        inviteToJoin(level, b);
        return b;
    }

    /**
     * Open an abstract siege of the army's target village with the army's own men.
     * The defender raises every spare man from its ledger, plus any ready stationary
     * army at the village, topped up by militia. Returns null when the target is not
     * an at-war enemy, either side is engaged, or the army is not ready or empty.
     */
    public static Battle startArmySiege(ServerLevel level, FieldArmyData.Army army) {
        if (level == null || army == null || army.targetCenter == null || army.party.isEmpty()) return null;
        String defenderId = ownerAtCenter(level, army.targetCenter);
        if (defenderId == null) return null;
        if (defenderId.equals(army.factionId)) return null; // standing in its own streets
        // A siege is an assault on an AT-WAR enemy only.
        if (!FactionTargeting.atWar(army.factionId, defenderId)) return null;
        VillageFaction defender = VillageFactionManager.getFaction(defenderId);
        if (defender == null) return null;
        if (BattleData.isEngaged(army.factionId) || BattleData.isEngaged(defenderId)) return null;

        // Claim the column whole: a scattered column cannot take a village.
        if (!FieldArmyManager.readyForBattle(level, army)) return null;
        List<AbstractRecruit> attack = FieldArmyManager.claimForBattle(level, army);
        if (attack.isEmpty()) return null;
        FieldArmyData.Army defenderArmy = FieldArmyManager.stationaryDefenderAt(level, defenderId, army.targetCenter);
        List<AbstractRecruit> stationedDefence = new ArrayList<>();
        if (defenderArmy != null && FieldArmyManager.readyForBattle(level, defenderArmy)) {
            stationedDefence.addAll(FieldArmyManager.claimForBattle(level, defenderArmy));
        } else {
            defenderArmy = null; // not ready: the stationed army is not fielded
        }
        int available = PartyMuster.spareMen(level, defender, army.targetCenter, 0, false);
        List<AbstractRecruit> defence = new ArrayList<>(
                PartyMuster.raise(level, defender, army.targetCenter, available, 0, false));
        defence.addAll(stationedDefence);

        long now = level.m_46467_();
        Battle siege = new Battle(BattleKind.SIEGE, army.factionId, defenderId,
                army.targetCenter, army.origin, army.targetCenter, now,
                now + VRConfig.COMMON.BATTLEFIELD_DURATION_TICKS.get());
        siege.abstractMode = true;
        siege.abstractLastTick = now;
        siege.combatBeginsAt = now + VRConfig.COMMON.ABSTRACT_BATTLE_JOIN_GRACE_TICKS.get();
        siege.attackerArmyId = army.id;
        army.legFrom = army.legTo = siege.site; // the army stands at the village it besieges
        if (defenderArmy != null) {
            // The battle owns the stationed army from here.
            siege.defenderArmyId = defenderArmy.id;
            defenderArmy.state = FieldArmyData.State.ENGAGED;
        }
        addArmyCombatants(siege.abstractAttackers, siege.attackers, attack,
                army.factionId, army.origin, now);
        addArmyCombatants(siege.abstractDefenders, siege.defenders, defence,
                defenderId, army.targetCenter, now);
        // Militia tops up the defence.
        int defenceNeed = Math.max(0,
                (int) Math.ceil(attack.size() * 1.1) - defence.size());
        MilitiaManager.reinforce(level, siege, defender,
                army.targetCenter, siege.abstractDefenders, defenceNeed, now);
        AbstractBattleAssets.deploy(level, siege,
                VillageFactionManager.getFaction(army.factionId), army.origin, true);
        AbstractBattleAssets.deploy(level, siege,
                defender, army.targetCenter, false);
        siege.attackerStart = siege.attackersAlive = siege.attackers.size();
        siege.defenderStart = siege.defendersAlive = siege.defenders.size();
        BattleData.ACTIVE.add(siege);
        BattleData.markDirty();
        announce(level, siege, "" + name(level, army.factionId) + " has reached and begun a siege of "
                + name(level, defenderId) + "." + siegeDestructionHint());
        inviteToJoin(level, siege);
        return siege;
    }

    /** Stamp abstract combatants while keeping their id order in the battle roster. */
    private static void addArmyCombatants(List<AbstractBattleCombatant> target,
                                          List<UUID> roll,
                                          List<AbstractRecruit> men,
                                          String factionId, BlockPos home, long now) {
        for (AbstractRecruit r : men) {
            AbstractBattleCombatant combatant =
                    AbstractBattleCombatant.capture(factionId, home, r, now);
            target.add(combatant);
            roll.add(combatant.id);
        }
    }

    /**
     * After an abstract field victory, queue an abstract siege of the defender's
     * village with the attacker's surviving, still-fighting men. Returns null when
     * the village is watched, the defender is gone or no attacker remains.
     */
    private static Battle queueAbstractSiege(ServerLevel level, Battle field) {
        if (field == null || !field.abstractMode
                || PlayerSimulationRange.contains(level, field.defenderCenter)) return null;
        VillageFaction defender = VillageFactionManager.getFaction(field.defenderFactionId);
        if (defender == null) return null;
        List<AbstractBattleCombatant> attackers = new ArrayList<>();
        for (AbstractBattleCombatant a : field.abstractAttackers)
            if (a.alive() && a.position != AbstractBattleCombatant.Position.ROUTED
                    && a.position != AbstractBattleCombatant.Position.WITHDRAWING)
                attackers.add(a);
        if (attackers.isEmpty()) return null;
        int available = PartyMuster.spareMen(level, defender, field.defenderCenter, 0, false);
        List<AbstractRecruit> defenders = PartyMuster.raise(
                level, defender, field.defenderCenter, available, 0, false);
        long now = level.m_46467_();
        long duration = VRConfig.COMMON.BATTLEFIELD_DURATION_TICKS.get();
        Battle siege = new Battle(BattleKind.SIEGE, field.attackerFactionId,
                field.defenderFactionId, field.defenderCenter, field.attackerCenter,
                field.defenderCenter, now, now + duration);
        siege.abstractMode = true;
        siege.abstractLastTick = now;
        siege.combatBeginsAt = now + VRConfig.COMMON.ABSTRACT_BATTLE_JOIN_GRACE_TICKS.get();
        for (AbstractBattleCombatant survivor : attackers) {
            AbstractBattleCombatant a = AbstractBattleCombatant.capture(
                    survivor.factionId, survivor.home, survivor.record(), now);
            siege.abstractAttackers.add(a);
            siege.attackers.add(a.id);
        }
        for (AbstractRecruit r : defenders) {
            AbstractBattleCombatant combatant = AbstractBattleCombatant.capture(
                    field.defenderFactionId, field.defenderCenter, r, now);
            siege.abstractDefenders.add(combatant);
            siege.defenders.add(combatant.id);
        }
        // Carry the attacker's still-fighting vehicles from the field into the siege.
        Iterator<AbstractBattleVehicle> armour = field.abstractAttackerVehicles.iterator();
        while (armour.hasNext()) {
            AbstractBattleVehicle kept = armour.next();
            if (!kept.fighting()) continue;
            siege.abstractAttackerVehicles.add(kept);
            armour.remove();
        }
        // The defender deploys its own vehicles and militia for the siege.
        AbstractBattleAssets.deploy(level, siege, defender, field.defenderCenter, false);
        int defenceNeed = Math.max(0,
                (int) Math.ceil(siege.abstractAttackers.size() * 1.1) - siege.abstractDefenders.size());
        MilitiaManager.reinforce(level, siege, defender, field.defenderCenter,
                siege.abstractDefenders, defenceNeed, now);
        siege.attackerStart = siege.attackers.size();
        siege.defenderStart = siege.defenders.size();
        siege.attackersAlive = siege.attackerStart;
        siege.defendersAlive = siege.defenderStart;
        QUEUED_BATTLES.add(siege);
        BattleData.markDirty();
        announce(level, siege, "" + name(level, field.attackerFactionId)
                + " has carried the field and begun a siege of " + name(level, field.defenderFactionId)
                + "." + siegeDestructionHint());
        return siege;
    }

    /**
     * Begin an abstract siege directly, without a prior field battle. With
     * {@code reinforce} the attacker keeps ATTACK_MIN_GARRISON at home;
     * {@code commandedAmount}, when positive, caps the men raised. Returns null when
     * either side is engaged or no attacker can be raised.
     */
    public static Battle startAbstractSiege(ServerLevel level,
                                             VillageFaction attacker, BlockPos attackerCenter,
                                             VillageFaction defender, BlockPos defenderCenter,
                                             boolean reinforce, int commandedAmount) {
        if (level == null || attacker == null || defender == null
                || attackerCenter == null || defenderCenter == null) return null;
        if (BattleData.isEngaged(attacker.id) || BattleData.isEngaged(defender.id)) return null;
        int keep = reinforce ? VRConfig.COMMON.ATTACK_MIN_GARRISON.get() : 0;
        int available = PartyMuster.spareMen(level, attacker, attackerCenter, keep, false);
        int wanted = commandedAmount > 0
                ? Math.min(commandedAmount, available)
                : Math.min(available,
                Math.max(VRConfig.COMMON.ATTACK_MIN_ATTACKERS.get(),
                AttackGroupManager.estimateAttackerCount(level, attacker, attackerCenter, reinforce, 0)));
        if (wanted <= 0) return null;
        List<AbstractRecruit> att = PartyMuster.raise(level, attacker, attackerCenter, wanted, keep, false);
        if (att.isEmpty()) return null;
        int defAvailable = PartyMuster.spareMen(level, defender, defenderCenter, 0, false);
        List<AbstractRecruit> def = PartyMuster.raise(level, defender, defenderCenter, defAvailable, 0, false);
        long now = level.m_46467_();
        Battle siege = new Battle(BattleKind.SIEGE, attacker.id, defender.id, defenderCenter,
                attackerCenter, defenderCenter, now,
                now + VRConfig.COMMON.BATTLEFIELD_DURATION_TICKS.get());
        siege.abstractMode = true;
        siege.abstractLastTick = now;
        siege.combatBeginsAt = now + VRConfig.COMMON.ABSTRACT_BATTLE_JOIN_GRACE_TICKS.get();
        for (AbstractRecruit r : att) {
            AbstractBattleCombatant combatant = AbstractBattleCombatant.capture(attacker.id, attackerCenter, r, now);
            siege.abstractAttackers.add(combatant);
            siege.attackers.add(combatant.id);
        }
        for (AbstractRecruit r : def) {
            AbstractBattleCombatant combatant = AbstractBattleCombatant.capture(defender.id, defenderCenter, r, now);
            siege.abstractDefenders.add(combatant);
            siege.defenders.add(combatant.id);
        }
        int attackerNeed = Math.max(0, (int) Math.ceil(def.size() * 1.1) - att.size());
        int defenderNeed = Math.max(0, (int) Math.ceil(att.size() * 1.1) - def.size());
        MilitiaManager.reinforce(level, siege, attacker, attackerCenter,
                siege.abstractAttackers, attackerNeed, now);
        MilitiaManager.reinforce(level, siege, defender, defenderCenter,
                siege.abstractDefenders, defenderNeed, now);
        AbstractBattleAssets.deploy(level, siege, attacker, attackerCenter, true);
        AbstractBattleAssets.deploy(level, siege, defender, defenderCenter, false);
        siege.attackerStart = siege.attackers.size();
        siege.defenderStart = siege.defenders.size();
        siege.attackersAlive = siege.attackerStart;
        siege.defendersAlive = siege.defenderStart;
        BattleData.ACTIVE.add(siege);
        BattleData.markDirty();
        announce(level, siege, "" + name(level, attacker.id) + " has begun a siege of "
                + name(level, defender.id) + "." + siegeDestructionHint());
        inviteToJoin(level, siege);
        return siege;
    }

    /**
     * A column arriving at an enemy village joins a live siege of it (as the attacker
     * or as an independent army), or opens a new abstract siege when none is live.
     * Returns {@code true} when the column has been absorbed.
     */
    public static boolean receiveArrivingColumn(ServerLevel level, String fightingFactionId,
                                                BlockPos home, BlockPos target, List<AbstractRecruit> men) {
        if (level == null || fightingFactionId == null || home == null || target == null
                || men == null || men.isEmpty()) return false;
        // A column never besieges its own faction's village, nor one it is not at war with.
        String defenderId = ownerAtCenter(level, target);
        if (defenderId == null || defenderId.equals(fightingFactionId)) return false;
        if (!FactionTargeting.atWar(fightingFactionId, defenderId)) return false;
        long now = level.m_46467_();
        for (Battle b : BattleData.ACTIVE) {
            if (b == null || b.isOver() || b.kind != BattleKind.SIEGE) continue;
            if (!sameCenter(b.defenderCenter, target)) continue;
            if (!b.abstractMode) {
                // Materialize every body before adding any to the battle; on failure
                // roll back the whole column.
                List<AbstractRecruitEntity> spawned = new ArrayList<>();
                for (AbstractRecruit r : men) {
                    AbstractRecruitEntity body = r.materializeAndGet(level, b.site, recruit -> {
                        recruit.getPersistentData().m_128379_("VR_Battle", true);
                        recruit.getPersistentData().m_128359_("VillageFactionID", fightingFactionId);
                    });
                    if (body == null) { rollbackMaterialization(spawned); return false; }
                    VillageFactionManager.ensureTeamed(level, fightingFactionId, body);
                    spawned.add(body);
                }
                List<UUID> ids = spawned.stream()
                        .map(Entity::m_20148_).toList();
                if (fightingFactionId.equals(b.attackerFactionId)) {
                    b.attackers.addAll(ids);
                    b.attackerStart += ids.size(); b.attackersAlive += ids.size();
                } else {
                    AbstractBattleArmy army = b.independentArmies.computeIfAbsent(
                            fightingFactionId, id -> new AbstractBattleArmy(id, home));
                    army.roster.addAll(ids); army.start += ids.size(); army.alive += ids.size();
                }
                AttackGroupManager.deployAsAttackers(level, fightingFactionId, ids, b.site,
                        VRConfig.COMMON.BATTLE_DEPLOY_DISTANCE.get());
                BattleData.markDirty();
                announce(level, b, "" + name(level, fightingFactionId) + " has reinforced the siege with " + ids.size() + " troops.");
                return true;
            }
            if (fightingFactionId.equals(b.attackerFactionId)) {
                for (AbstractRecruit r : men) {
                    AbstractBattleCombatant c = AbstractBattleCombatant.capture(
                            fightingFactionId, home, r, now);
                    b.abstractAttackers.add(c);
                    b.attackers.add(c.id);
                }
                b.attackerStart += men.size();
                b.attackersAlive += men.size();
            } else {
                AbstractBattleArmy army = b.independentArmies.computeIfAbsent(
                        fightingFactionId, id -> new AbstractBattleArmy(id, home));
                for (AbstractRecruit r : men) {
                    AbstractBattleCombatant c = AbstractBattleCombatant.capture(
                            fightingFactionId, home, r, now);
                    army.soldiers.add(c);
                    army.roster.add(c.id);
                }
                army.start += men.size();
                army.alive += men.size();
            }
            BattleData.markDirty();
            announce(level, b, "" + name(level, fightingFactionId)
                    + " has reinforced the siege with " + men.size() + " troops.");
            return true;
        }
        // No live siege here: open one.
        VillageFaction defender = VillageFactionManager.getFaction(defenderId);
        if (defender == null) return false;
        int available = PartyMuster.spareMen(level, defender, target, 0, false);
        List<AbstractRecruit> defence = PartyMuster.raise(level, defender, target, available, 0, false);
        Battle siege = new Battle(BattleKind.SIEGE, fightingFactionId, defenderId, target, home, target,
                now, now + VRConfig.COMMON.BATTLEFIELD_DURATION_TICKS.get());
        siege.abstractMode = true;
        siege.abstractLastTick = now;
        siege.combatBeginsAt = now + VRConfig.COMMON.ABSTRACT_BATTLE_JOIN_GRACE_TICKS.get();
        for (AbstractRecruit r : men) {
            AbstractBattleCombatant c = AbstractBattleCombatant.capture(fightingFactionId, home, r, now);
            siege.abstractAttackers.add(c);
            siege.attackers.add(c.id);
        }
        for (AbstractRecruit r : defence) {
            AbstractBattleCombatant c = AbstractBattleCombatant.capture(defenderId, target, r, now);
            siege.abstractDefenders.add(c);
            siege.defenders.add(c.id);
        }
        siege.attackerStart = siege.attackers.size();
        siege.defenderStart = siege.defenders.size();
        siege.attackersAlive = siege.attackerStart;
        siege.defendersAlive = siege.defenderStart;
        AbstractBattleAssets.deploy(level, siege, VillageFactionManager.getFaction(fightingFactionId), home, true);
        AbstractBattleAssets.deploy(level, siege, defender, target, false);
        BattleData.ACTIVE.add(siege);
        BattleData.markDirty();
        announce(level, siege, "" + name(level, fightingFactionId)
                + " arrived to find the village in enemy hands and has begun a siege of "
                + name(level, defenderId) + "." + siegeDestructionHint());
        inviteToJoin(level, siege);
        return true;
    }

    /** The current defending faction at a claimed village centre, if any. */
    private static String ownerAtCenter(ServerLevel level, BlockPos center) {
        for (Map.Entry<BlockPos, String> e
                : VillageCenterOwnershipData.get(level).getAll().entrySet()) {
            if (sameCenter(e.getKey(), center)) return e.getValue();
        }
        return com.example.villagerecruits.claim.VillageClaimIntegration.getFactionIdAtClaimCenter(level, center);
    }

    /** Same 16-block chunk column. */
    private static boolean sameCenter(BlockPos a, BlockPos b) {
        return a != null && b != null
                && a.m_123341_() >> 4 == b.m_123341_() >> 4 && a.m_123343_() >> 4 == b.m_123343_() >> 4;
    }

    /** True while the chunk at this home base is ticking. */
    private static boolean awake(ServerLevel level, BlockPos center) {
        return center != null && level.m_143340_(center);
    }

    /**
     * Stage a battle whose sides are not both awake: hold chunks at both homes and
     * the site, and start it once both wake, or give up after the timeout.
     */
    private static void stage(ServerLevel level, BattleKind kind,
                              String attackerId, BlockPos attackerCenter,
                              String defenderId, BlockPos defenderCenter,
                              BlockPos site, long now) {
        long warmup = VRConfig.COMMON.OFFLINE_BATTLE_WARMUP_TICKS.get();
        long patience = VRConfig.COMMON.OFFLINE_BATTLE_READY_TIMEOUT_TICKS.get();
        PendingBattle p = new PendingBattle(kind, attackerId, attackerCenter,
                defenderId, defenderCenter, site, now + warmup, now + warmup + patience);
        BattleData.PENDING.add(p);
        BattleData.markDirty();
        // Hold both sides and the field immediately.
        holdSides(level, p);
        try {
            OfflineActionThrottle.noteStarted(
                    level, OfflineActionThrottle.Kind.WORLD,
                    attackerCenter, defenderCenter);
        } catch (Throwable ignored) {}
    }

    /** Hold chunks at both homes and the site for a few seconds. */
    private static void holdSides(ServerLevel level, PendingBattle p) {
        try {
            long ticks = 8 * 20L;
            VillageChunkLoader.hold(
                    level, p.attackerCenter, ticks, "battle: staging attacker (" + p.attackerFactionId + ")");
            VillageChunkLoader.hold(
                    level, p.defenderCenter, ticks, "battle: staging defender (" + p.defenderFactionId + ")");
            VillageChunkLoader.hold(
                    level, p.site, ticks, "battle: field");
        } catch (Throwable ignored) {}
    }

    /**
     * Once warmed up, start each staged battle whose sides are both awake; give up
     * on those still asleep at the timeout.
     */
    private static void drainPending(ServerLevel level, long now) {
        if (BattleData.PENDING.isEmpty()) return;
        var it = BattleData.PENDING.iterator();
        while (it.hasNext()) {
            PendingBattle p = it.next();
            // Renew the chunk holds every tick while the battle is pending.
            holdSides(level, p);
            if (now < p.readyAt) continue;
            boolean ready = awake(level, p.attackerCenter) && awake(level, p.defenderCenter);
            if (!ready && now < p.giveUpAt) continue; // the straggler is still in the hills
            it.remove();
            Battle b = null;
            if (ready) {
                VillageFaction att = VillageFactionManager.getFaction(p.attackerFactionId);
                VillageFaction def = VillageFactionManager.getFaction(p.defenderFactionId);
                if (att != null && def != null)
                    b = PlayerSimulationRange.contains(level, p.site)
                            ? start(level, p.kind, att, p.attackerCenter, def, p.defenderCenter, p.site)
                            : startAbstract(level, p.kind, att, p.attackerCenter,
                            def, p.defenderCenter, p.site);
            }
            if (b == null) {
                // It never happened: start the cooldown and authorise the siege.
                BattleData.setCooldown(p.attackerFactionId, p.defenderFactionId,
                        now + VRConfig.COMMON.BATTLE_COOLDOWN_TICKS.get());
                BattleData.authorizeSiege(p.attackerFactionId, p.defenderCenter,
                        now + VRConfig.COMMON.BATTLE_SIEGE_AUTH_TICKS.get());
                // An ordered assault goes ahead as a siege instead.
                int ordered = BattleData.takeOrderedTroops(p.attackerFactionId, p.defenderCenter);
                if (ordered > 0) {
                    VillageFaction att = VillageFactionManager.getFaction(p.attackerFactionId);
                    VillageFaction def = VillageFactionManager.getFaction(p.defenderFactionId);
                    if (att != null && def != null) {
                        AssaultManager.launch(level, att, p.attackerCenter, def, p.defenderCenter, true, ordered);
                    }
                }
            }
        }
    }

    /**
     * A point between the two homes, clear of both and of any claim, on land,
     * preferring the flattest ground. Returns {@code null} when none is found.
     */
    private static BlockPos chooseSite(ServerLevel level, BattleKind kind,
                                       BlockPos attackerCenter, BlockPos defenderCenter) {
        double from = (kind == BattleKind.BATTLEFIELD
                ? VRConfig.COMMON.BATTLEFIELD_DISTANCE.get()
                : VRConfig.COMMON.SKIRMISH_DISTANCE.get()).doubleValue();

        double dx = attackerCenter.m_123341_() - defenderCenter.m_123341_();
        double dz = attackerCenter.m_123343_() - defenderCenter.m_123343_();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0) return null;

        // Unit vector from the defender toward the attacker.
        double ux = dx / len, uz = dz / len;
        BlockPos best = null;
        int bestSpread = Integer.MAX_VALUE;
        for (int step = 0; step < 8; step++) {
            double d = Math.min(from + step * 24.0, len - HOME_CLEARANCE);
            double perp = 0.0;
            if (d < HOME_CLEARANCE) {
                // The homes are too close for any on-axis field. Sweep sideways
                // instead of collapsing every candidate onto the same centreline.
                d = len * 0.5;
                double need = HOME_CLEARANCE * HOME_CLEARANCE - d * d;
                perp = Math.sqrt(Math.max(0.0, need)) + 16.0 + step * 24.0;
                if ((step & 1) == 1) perp = -perp;
            }
            int x = defenderCenter.m_123341_() + (int) Math.round(ux * d - uz * perp);
            int z = defenderCenter.m_123343_() + (int) Math.round(uz * d + ux * perp);
            BlockPos candidate = new BlockPos(x, defenderCenter.m_123342_(), z);

            if (candidate.m_123331_(attackerCenter) < HOME_CLEARANCE * HOME_CLEARANCE) continue;
            if (candidate.m_123331_(defenderCenter) < HOME_CLEARANCE * HOME_CLEARANCE) continue;
            if (VillageClaimIntegration.getFactionIdAt(level, candidate) != null) continue;
            if (siteIsLand(level, candidate)) {
                int spread = TerrainRelief.spread(level, candidate.m_123341_(), candidate.m_123343_(),
                        Math.max(8, VRConfig.COMMON.BATTLE_DEPLOY_DISTANCE.get()));
                int score = TerrainRelief.isKnown(spread) ? spread : 0;
                if (score < bestSpread) {
                    bestSpread = score;
                    best = candidate;
                }
                if (score == 0) break; // flat enough: stop looking
            }
        }
        return best;
    }

    /** True where enough of the deploy area is land. */
    private static boolean siteIsLand(ServerLevel level, BlockPos site) {
        int radius = Math.max(8, VRConfig.COMMON.BATTLE_DEPLOY_DISTANCE.get());
        double land = VRSpawn.landFraction(level, site.m_123341_(), site.m_123343_(), radius);
        // Unknown (chunk not loaded) counts as land.
        if (land < 0.0) return true;
        return land >= VRConfig.COMMON.BATTLE_SITE_MIN_LAND.get();
    }

    // ===================================================================
    //  Troop selection
    // ===================================================================

    /**
     * Choose up to {@code wanted} troops from the garrison: fit, deployable
     * fighting-men only, with the configured elite mix ({@link EliteQuota}).
     * BATTLE_KEEP_GARRISON soldiers are always left behind. */
    private static List<UUID> pickTroops(ServerLevel level, String factionId,
                                         BlockPos homeCenter, int wanted, BattleKind kind) {
        List<UUID> out = new ArrayList<>();
        var g = VillageNPCGroupManager.findVillageGroupNear(level, factionId, homeCenter, GARRISON_RADIUS);
        if (g == null) return out;

        int keep = VRConfig.COMMON.BATTLE_KEEP_GARRISON.get();

        // Eligible pool: deployable, alive fighting-men.
        List<UUID> pool = new ArrayList<>();
        for (UUID id : DeployEligibility.filterDeployable(level, g.members, g.leader)) {
            Entity e = level.m_8791_(id);
            if (!(e instanceof AbstractRecruitEntity r)) continue;
            if (r.m_21224_() || VillageNPCGroupManager.isNonSoldierRecruit(r)) continue;   // fighting-men only
            pool.add(id);
        }

        int spare = Math.max(0, pool.size() - keep);
        int count = Math.min(wanted, spare);
        if (count <= 0) return out;

        // Choose the battle kind's elite band, then select.
        int eliteMax = (kind == BattleKind.SKIRMISH)
                ? VRConfig.COMMON.SKIRMISH_ELITE_MAX.get() : VRConfig.COMMON.BATTLE_ELITE_MAX.get();
        int eliteMin = EliteQuota.clampMin(kind == BattleKind.SKIRMISH
                ? VRConfig.COMMON.SKIRMISH_ELITE_MIN.get()
                : VRConfig.COMMON.BATTLE_ELITE_MIN.get(), eliteMax);
        out.addAll(EliteQuota.select(level, pool, count, eliteMin, eliteMax));
        return out;
    }

    /**
     * Up to {@code wanted} living commanders recorded for this village, other than
     * the group's leader, when commanders may deploy.
     */
    public static List<UUID> pickCommanders(ServerLevel level, BlockPos homeCenter,
            VillageNPCGroupManager.NPCGroup group, int wanted) {
        List<UUID> out = new ArrayList<>();
        if (wanted <= 0 || homeCenter == null)
            return out;
        if (!DeployEligibility.commandersMayDeploy()) return out;
        try {
            long centerKey = VillageFaction.centerKey(homeCenter);
            for (CommanderSaveData.Rec rec : CommanderSaveData.records(centerKey)) {
                if (out.size() >= wanted)
                    break;
                if (rec.uuid == null || group != null && rec.uuid.equals(group.leader))
                    continue; // the group leader stays
                // Only commanders that are loaded and alive.
                Entity e = level.m_8791_(rec.uuid);
                if (e instanceof AbstractRecruitEntity r && !r.m_21224_())
                    out.add(rec.uuid);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    // ===================================================================
    //  Per-tick advance
    // ===================================================================

    /** Server-tick hook: advance live battles, drain pending ones, release finished ones. */
    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.BATTLES_ENABLED.get()) return;
        BattleData.ensureLoaded(level);
        long now = level.m_46467_();
        drainPending(level, now);

        // Over a copy: a battle's end may start another (the siege of a won field).
        for (Battle b : new ArrayList<>(BattleData.ACTIVE)) {
            if (!b.isOver()) advance(level, b, now);
            if (b.isOver()) {
                BattleBossBars.remove(b.id);
                BattleData.ACTIVE.remove(b);
                BattleData.markDirty();
            }
        }
        // Merge any battle queued during the advance (a siege queued after a won field).
        if (!QUEUED_BATTLES.isEmpty()) {
            BattleData.ACTIVE.addAll(QUEUED_BATTLES);
            QUEUED_BATTLES.clear();
            BattleData.markDirty();
        }
        // Persist battle state even with no player in range.
        if (BattleData.consumeDirty()) BattleSaveData.markDirty(level);
    }

    /**
     * Record newly fallen abstract soldiers as village deaths. Physical casualties
     * already go through the normal recruit death path.
     */
    private static void notePopulationDeaths(ServerLevel level,
                                             List<AbstractBattleCombatant> soldiers,
                                             Battle battle,
                                             Set<UUID> previousFallen) {
        for (AbstractBattleCombatant soldier : soldiers) {
            if (battle.fallen.contains(soldier.id) && !previousFallen.contains(soldier.id))
                VillagePerishAnnouncements.recordDeaths(level, soldier.factionId, soldier.home, 1);
        }
    }

    private static void advance(ServerLevel level, Battle b, long now) {
        boolean watched = PlayerSimulationRange.contains(level, b.site);
        // A physical battle nobody watches is captured into the abstract model.
        if (!b.abstractMode && !watched && abstractizePhysical(level, b, now)) {
            // Captured: simulate it abstractly on this same tick.
        }
        // A watched abstract battle materializes and continues physically below;
        // otherwise it is simulated once the join grace has passed.
        if (b.abstractMode && (!watched || !materializeAbstract(level, b))) {
            if (now < b.combatBeginsAt) {
                b.abstractLastTick = now;
                BattleBossBars.update(level, b);
                return;
            }
            Set<UUID> notedFallen = VRConfig.COMMON.ANNOUNCE_VILLAGE_PERISH.get()
                    ? new HashSet<>(b.fallen) : null;
            AbstractBattleSimulator.advance(level, b, now);
            if (notedFallen != null && b.fallen.size() > notedFallen.size()) {
                notePopulationDeaths(level, b.abstractAttackers, b, notedFallen);
                notePopulationDeaths(level, b.abstractDefenders, b, notedFallen);
                for (AbstractBattleArmy independent : b.independentArmies.values())
                    notePopulationDeaths(level, independent.soldiers, b, notedFallen);
            }
            int attackersStanding = b.attackersAlive;
            int defendersStanding = b.defendersAlive;
            boolean attackerForce = attackersStanding > 0
                    || AbstractBattleAssets.hasFightingVehicle(b.abstractAttackerVehicles);
            boolean defenderForce = defendersStanding > 0
                    || AbstractBattleAssets.hasFightingVehicle(b.abstractDefenderVehicles);
            if (!b.independentArmies.isEmpty()) {
                // With independent armies present, the battle ends only when no
                // hostile pair remains.
                if (!AbstractBattleSimulator.hostilePairRemains(b)) {
                    if (attackerForce && !defenderForce) resolve(level, b, Battle.State.ATTACKER_WON);
                    else if (defenderForce && !attackerForce) resolve(level, b, Battle.State.DEFENDER_WON);
                    else resolve(level, b, Battle.State.EXPIRED);
                    return;
                }
                BattleBossBars.update(level, b);
                if (now >= b.deadline) resolve(level, b, Battle.State.DEFENDER_WON);
                return;
            }
            if (attackerForce == false && defenderForce == false) {
                resolve(level, b, Battle.State.EXPIRED);
            } else if (!defenderForce) {
                resolve(level, b, b.isContested()
                        ? Battle.State.EXPIRED : Battle.State.ATTACKER_WON);
            } else if (!attackerForce) {
                resolve(level, b, b.isContested()
                        ? Battle.State.EXPIRED : Battle.State.DEFENDER_WON);
            } else {
                BattleBossBars.update(level, b);
                if (now >= b.deadline) resolve(level, b, Battle.State.DEFENDER_WON);
            }
            return;
        }

        // ---- hold the field between the two homes ----
        // Keep the field's chunks loaded every tick.
        hold(level, b);
        // Keep the sides on the objective: strays are sent back to the field.
        holdTheLine(level, b);

        int att = countAlive(level, b, b.attackers);
        int def = countAlive(level, b, b.defenders);
        b.attackersAlive = att;
        b.defendersAlive = def;

        if (!b.independentArmies.isEmpty()) {
            for (AbstractBattleArmy independent : b.independentArmies.values()) {
                independent.alive = countAlive(level, b, independent.roster);
            }
            // Resolve once no hostile pair is left standing.
            if (!physicalHostilePairRemains(b)) {
                if (att > 0 && def <= 0 && noIndependentSurvivor(b))
                    resolve(level, b, Battle.State.ATTACKER_WON);
                else if (def > 0 && att <= 0 && noIndependentSurvivor(b))
                    resolve(level, b, Battle.State.DEFENDER_WON);
                else resolve(level, b, Battle.State.EXPIRED);
                return;
            }
            BattleBossBars.update(level, b);
            CombatHighlight.around(level, b.site);
            lightUpTheRouted(level, b);
            if (now >= b.deadline) resolve(level, b, def > 0
                    ? Battle.State.DEFENDER_WON : Battle.State.EXPIRED);
            return;
        }
        if (att <= 0 && def <= 0) {
            // Mutual destruction: nobody stands.
            resolve(level, b, Battle.State.EXPIRED);
        } else if (def <= 0) {
            resolve(level, b, b.isContested()
                    ? Battle.State.EXPIRED : Battle.State.ATTACKER_WON);
        } else if (att <= 0) {
            resolve(level, b, b.isContested()
                    ? Battle.State.EXPIRED : Battle.State.DEFENDER_WON);
        } else {
            BattleBossBars.update(level, b);
            CombatHighlight.around(level, b.site);
            // Light up a side that has broken.
            lightUpTheRouted(level, b);
            if (now >= b.deadline) {
                // Time runs out: the defender holds.
                resolve(level, b, Battle.State.DEFENDER_WON);
            }
        }
    }

    /**
     * Capture a physical battle into its abstract model, but only when every
     * non-fallen member is loaded and alive; otherwise leave it physical.
     */
    private static boolean abstractizePhysical(ServerLevel level, Battle b, long now) {
        for (UUID id : b.everyone()) {
            if (b.fallen.contains(id)) continue;
            Entity entity = level.m_8791_(id);
            if (entity instanceof AbstractRecruitEntity recruit && !recruit.m_21224_()) continue;
            // An unloaded or dying member: wait.
            return false;
        }
        List<AbstractBattleCombatant> oldAttackers = new ArrayList<>(b.abstractAttackers);
        List<AbstractBattleCombatant> oldDefenders = new ArrayList<>(b.abstractDefenders);
        Map<String, List<AbstractBattleCombatant>> oldIndependent = new HashMap<>();
        for (AbstractBattleArmy army : b.independentArmies.values()) {
            oldIndependent.put(army.factionId, new ArrayList<>(army.soldiers));
            army.soldiers.clear();
        }
        b.abstractAttackers.clear(); b.abstractDefenders.clear();
        capturePhysicalSide(level, b, b.attackers, b.attackerFactionId,
                b.attackerCenter, b.abstractAttackers, now);
        capturePhysicalSide(level, b, b.defenders, b.defenderFactionId,
                b.defenderCenter, b.abstractDefenders, now);
        retainFallenMilitia(b, oldAttackers, b.abstractAttackers);
        retainFallenMilitia(b, oldDefenders, b.abstractDefenders);
        for (AbstractBattleArmy army : b.independentArmies.values()) {
            capturePhysicalSide(level, b, army.roster, army.factionId, army.home,
                    army.soldiers, now);
            retainFallenMilitia(b, oldIndependent.getOrDefault(army.factionId, List.of()), army.soldiers);
            army.frontBroken = false;
            army.alive = AbstractBattleSimulator.activeCount(army.soldiers);
        }
        // Vehicles and aircraft are captured into the abstract battle as well.
        TankManager.abstractize(level, b);
        AirWingManager.abstractize(level, b);
        b.abstractMode = true; b.abstractLastTick = now;
        b.attackerFrontBroken = false; b.defenderFrontBroken = false;
        b.attackersAlive = AbstractBattleSimulator.activeCount(b.abstractAttackers);
        b.defendersAlive = AbstractBattleSimulator.activeCount(b.abstractDefenders);
        BattleData.markDirty();
        return true;
    }

    private static void retainFallenMilitia(Battle battle,
                                            List<AbstractBattleCombatant> previous,
                                            List<AbstractBattleCombatant> rebuilt) {
        for (AbstractBattleCombatant soldier : previous) {
            if (battle.fallen.contains(soldier.id) && soldier.recruit.isMilitia()) {
                soldier.health = 0.0F;
                soldier.position = AbstractBattleCombatant.Position.DEAD;
                rebuilt.add(soldier);
            }
        }
    }

    private static boolean noIndependentSurvivor(Battle b) {
        for (AbstractBattleArmy army : b.independentArmies.values())
            if (army.alive > 0) return false;
        return true;
    }

    private static boolean physicalHostilePairRemains(Battle b) {
        List<String> factions = new ArrayList<>();
        List<Integer> alive = new ArrayList<>();
        factions.add(b.attackerFactionId); alive.add(b.attackersAlive);
        factions.add(b.defenderFactionId); alive.add(b.defendersAlive);
        for (AbstractBattleArmy army : b.independentArmies.values()) {
            factions.add(army.factionId); alive.add(army.alive);
        }
        for (int i = 0; i < factions.size(); i++) {
            if (alive.get(i) <= 0) continue;
            for (int j = i + 1; j < factions.size(); j++) {
                if (alive.get(j) <= 0) continue;
                if ((i == 0 && j == 1) || FactionTargeting.atWar(
                        factions.get(i), factions.get(j))) return true;
            }
        }
        return false;
    }

    private static void capturePhysicalSide(ServerLevel level, Battle b,
                                            List<UUID> source,
                                            String factionId, BlockPos home,
                                            List<AbstractBattleCombatant> target,
                                            long now) {
        for (UUID id : source) {
            if (b.fallen.contains(id)) continue;
            Entity entity = level.m_8791_(id);
            if (!(entity instanceof AbstractRecruitEntity recruit)) continue;
            // Clear the battle tags and attack orders before capturing the body.
            CompoundTag data = recruit.getPersistentData();
            data.m_128473_("VR_Battle");
            data.m_128473_("VR_Attacker");
            data.m_128473_("VR_AttackCX"); data.m_128473_("VR_AttackCY"); data.m_128473_("VR_AttackCZ");
            AttackGoalEvents.removeAttackerGoals(recruit);
            // Clear the captain mark before the body is removed.
            FieldCaptain.unmark(recruit);
            AbstractRecruit paper = AbstractRecruit.capture(recruit).demobilised();
            AbstractBattleCombatant soldier = AbstractBattleCombatant.capture(
                    factionId, home, paper, now);
            soldier.id = id;
            target.add(soldier);
            recruit.m_146870_();
        }
    }

    /**
     * Turn an abstract battle back into real entities once its site is ticking.
     * Any failure rolls back every body spawned. Returns true on success.
     */
    private static boolean materializeAbstract(ServerLevel level, Battle b) {
        if (!level.m_143340_(b.site)) return false;
        List<AbstractRecruitEntity> spawned = new ArrayList<>();
        List<AbstractBattleCombatant> survivors = new ArrayList<>();
        for (AbstractBattleCombatant c : b.abstractAttackers) if (c.canBeTargeted()) survivors.add(c);
        for (AbstractBattleCombatant c : b.abstractDefenders) if (c.canBeTargeted()) survivors.add(c);
        for (AbstractBattleArmy a : b.independentArmies.values())
            for (AbstractBattleCombatant c : a.soldiers) if (c.canBeTargeted()) survivors.add(c);
        int attackerSlot = 0, defenderSlot = 0;
        for (AbstractBattleCombatant c : survivors) {
            boolean attacker = b.abstractAttackers.contains(c);
            AbstractBattleArmy independent = independentArmyOf(b, c);
            int slot;
            if (attacker) slot = attackerSlot++;
            else if (independent == null) slot = defenderSlot++;
            else slot = independent.roster.indexOf(c.id);
            BlockPos spot = independent == null
                    ? materializationAnchor(level, b, attacker, slot)
                    : independentMaterializationAnchor(level, b, independent, slot);
            AbstractRecruitEntity entity = c.record().materializeAndGet(level, spot, r -> {
                r.m_20084_(c.id); // keep the combatant's id
                r.getPersistentData().m_128359_("VillageFactionID", c.factionId);
            });
            if (entity == null) { rollbackMaterialization(spawned); return false; }
            // Make sure the body wears its faction's team.
            VillageFactionManager.ensureTeamed(level, c.factionId, entity);
            spawned.add(entity);
        }
        if (!TankManager.materializeAbstract(level, b)) {
            rollbackMaterialization(spawned);
            return false;
        }
        if (!AirWingManager.materializeAbstract(level, b)) {
            TankManager.abstractize(level, b);
            rollbackMaterialization(spawned);
            return false;
        }

        // Routed soldiers go home instead of back onto the field.
        returnRouted(level, b, b.abstractAttackers);
        returnRouted(level, b, b.abstractDefenders);
        for (AbstractBattleArmy army : b.independentArmies.values())
            returnRouted(level, b, army.soldiers);
        b.abstractMode = false; b.attackerFrontBroken = false; b.defenderFrontBroken = false;
        AttackGroupManager.deployAsAttackers(level, b.attackerFactionId, b.attackers, b.site,
                VRConfig.COMMON.BATTLE_DEPLOY_DISTANCE.get());
        AttackGroupManager.deployAsAttackers(level, b.defenderFactionId, b.defenders, b.site,
                VRConfig.COMMON.BATTLE_DEPLOY_DISTANCE.get());
        for (AbstractBattleArmy army : b.independentArmies.values())
            AttackGroupManager.deployAsAttackers(level, army.factionId, army.roster, b.site,
                    VRConfig.COMMON.BATTLE_DEPLOY_DISTANCE.get());
        for (UUID id : b.everyone())
            if (level.m_8791_(id) instanceof AbstractRecruitEntity recruit)
                recruit.getPersistentData().m_128379_("VR_Battle", true);
        BattleData.markDirty();
        return true;
    }

    private static AbstractBattleArmy independentArmyOf(Battle battle,
                                                        AbstractBattleCombatant c) {
        for (AbstractBattleArmy army : battle.independentArmies.values())
            if (army.soldiers.contains(c)) return army;
        return null;
    }

    private static BlockPos independentMaterializationAnchor(ServerLevel level, Battle b,
                                                             AbstractBattleArmy army, int slot) {
        double base = Math.floorMod(army.factionId.hashCode() * 31 + b.id.hashCode(), 360)
                * (Math.PI / 180.0);
        double distance = b.kind == BattleKind.SIEGE ? 82.0 : 22.0;
        BlockPos center = VRSpawn.deploySpotAround(level, b.site, distance, base);
        return center.m_7918_((slot % 5) - 2, 0, ((slot / 5) % 5) - 2);
    }

    private static BlockPos materializationAnchor(ServerLevel level, Battle b,
                                                  boolean attacker, int slot) {
        if (b.kind == BattleKind.SIEGE) {
            if (!attacker) return VRSpawn.villageBodySpot(level, b.defenderCenter);
            // Attackers form up on a fixed bearing outside the besieged village.
            double angle = Math.floorMod(b.attackerFactionId.hashCode(), 360) * (Math.PI / 180.0);
            BlockPos center = VRSpawn.deploySpotAround(level, b.defenderCenter, 80.0, angle);
            return center.m_7918_((slot % 5) - 2, 0, ((slot / 5) % 5) - 2);
        }
        double base = Math.floorMod(b.id.hashCode(), 360) * (Math.PI / 180.0);
        double angle = attacker ? base : base + Math.PI;
        BlockPos center = VRSpawn.deploySpotAround(level, b.site, 18.0, angle);
        return center.m_7918_((slot % 5) - 2, 0, ((slot / 5) % 5) - 2);
    }

    private static void rollbackMaterialization(List<AbstractRecruitEntity> spawned) {
        for (AbstractRecruitEntity e : spawned) {
            e.getPersistentData().m_128473_("VR_Battle");
            e.m_146870_();
        }
    }

    private static void returnRouted(ServerLevel level, Battle battle,
                                     List<AbstractBattleCombatant> soldiers) {
        for (AbstractBattleCombatant c : soldiers) {
            if (!c.alive() || c.position != AbstractBattleCombatant.Position.ROUTED)
                continue;
            // A routed soldier seeks refuge; failing that, he returns to his home village.
            if (sendRouted(level, battle, c)) continue;
            VillageFaction faction = VillageFactionManager.getFaction(c.factionId);
            if (faction != null && c.home != null) {
                if (!faction.addAbstractRecruit(c.home, c.record()))
                    TroopColumnManager.sendExisting(level, faction, battle.site, c.home,
                            new ArrayList<>(List.of(c.record())), faction.id);
                battle.withdrawn.add(c.id);
            }
        }
        VillageFactionSaveData.get(level).m_77762_();
    }

    private static boolean sendRouted(ServerLevel level, Battle battle,
                                      AbstractBattleCombatant c) {
        Refuge.Haven haven = null;
        VillageFaction saved = VillageFactionManager.getFaction(c.refugeFactionId);
        if (saved != null && c.refugeCenter != null && c.refugeDisposition != null)
            haven = new Refuge.Haven(saved, c.refugeCenter, c.refugeOriginalFactionId,
                    c.refugeDisposition);
        if (haven == null) {
            String original = c.recruit.isLoaned()
                    ? c.recruit.loanOwner() : c.factionId;
            String current = c.recruit.isLoaned() ? c.factionId : null;
            haven = Refuge.findHaven(level, original, current, battle.site);
        }
        if (haven != null && c.recruit.isMilitia()
                && MilitiaManager.demobilize(level, c.record(), haven.destination(), haven.center())) {
            battle.withdrawn.add(c.id); return true;
        }
        if (haven != null && Refuge.send(level, haven, battle.site, c.record())) {
            battle.withdrawn.add(c.id); return true;
        }
        return false;
    }

    /**
     * Keep a live battle a battle: send strays of each side back to the field, then
     * re-aim the men on their field captain.
     */
    private static void holdTheLine(ServerLevel level, Battle b) {
        recoverStrays(level, b, b.attackers, b.attackerFactionId);
        recoverStrays(level, b, b.defenders, b.defenderFactionId);
        formOnCaptain(level, b);
    }

    /**
     * When enabled, each side's men aim at their field captain's position rather than
     * the site. Only the aim moves.
     */
    private static void formOnCaptain(ServerLevel level, Battle b) {
        if (!VRConfig.COMMON.BATTLE_FOLLOW_CAPTAIN.get()) return;
        rallyOn(level, b, b.attackers);
        rallyOn(level, b, b.defenders);
    }

    private static void rallyOn(ServerLevel level, Battle b, List<UUID> side) {
        if (side.isEmpty()) return;
        // Find this side's field captain.
        AbstractRecruitEntity captain = null;
        for (UUID id : side) {
            if (b.fallen.contains(id)) continue;
            if (!(level.m_8791_(id) instanceof AbstractRecruitEntity r) || r.m_21224_()) continue;
            var pd = r.getPersistentData();
            if (pd.m_128471_("VR_FieldCmd")) { captain = r; break; }
        }
        if (captain == null) return;   // no one here is marked: nothing to form on
        BlockPos at = captain.m_20183_();
        int slack = VRConfig.COMMON.BATTLE_CAPTAIN_RALLY_SLACK.get();
        double slackSq = (double) slack * slack;
        for (UUID id : side) {
            if (b.fallen.contains(id)) continue;
            if (!(level.m_8791_(id) instanceof AbstractRecruitEntity r) || r == captain || r.m_21224_()) continue;
            var pd = r.getPersistentData();
            if (!pd.m_128471_("VR_Attacker")) continue;   // not yet under attack orders
            BlockPos aimed = new BlockPos(
                    pd.m_128451_("VR_AttackCX"), pd.m_128451_("VR_AttackCY"), pd.m_128451_("VR_AttackCZ"));
            // Already aimed close enough to the captain: leave it.
            if (aimed.m_123331_(at) < slackSq) continue;
            pd.m_128405_("VR_AttackCX", at.m_123341_());
            pd.m_128405_("VR_AttackCY", at.m_123342_());
            pd.m_128405_("VR_AttackCZ", at.m_123343_());
        }
    }

    private static void recoverStrays(ServerLevel level, Battle b, List<UUID> side, String factionId) {
        if (factionId == null || side.isEmpty()) return;
        // Collect strays first, then deploy them together.
        List<UUID> strays = null;
        for (UUID id : side) {
            if (b.fallen.contains(id) || b.withdrawn.contains(id)) continue;   // the fallen and who ran do not march
            if (!(level.m_8791_(id) instanceof AbstractRecruitEntity r) || r.m_21224_()) continue;
            CompoundTag pd = r.getPersistentData();
            // Already tagged for battle and under attack orders: not a stray.
            if (pd.m_128471_("VR_Battle") && pd.m_128471_("VR_Attacker")) continue;
            // Only a man still OF this side.
            if (!factionId.equals(VillageFactionManager.getFactionOfRecruit(level, r))) continue;
            if (strays == null) strays = new ArrayList<>();
            strays.add(id);
        }
        if (strays == null) return;
        // Deployment spreads the strays round the site.
        AttackGroupManager.deployAsAttackers(level, factionId, strays, b.site,
                VRConfig.COMMON.BATTLE_DEPLOY_DISTANCE.get());
        for (UUID id : strays) {
            if (level.m_8791_(id) instanceof AbstractRecruitEntity r)
                r.getPersistentData().m_128379_("VR_Battle", true);
        }
    }

    /**
     * A side that has lost most of its men glows, with its vehicles, so everyone can
     * see it has broken.
     */
    private static void lightUpTheRouted(ServerLevel level, Battle b) {
        int threshold = VRConfig.COMMON.BATTLE_GLOW_BELOW.get();
        if (threshold <= 0) return;        // 0 disables the glow
        int ticks = VRConfig.COMMON.BATTLE_GLOW_TICKS.get();
        if (ticks <= 0) return;
        if (b.attackersRouted(threshold)) {
            glow(level, b.attackers, ticks);
            // Light up the side's vehicles as well.
            glowArmour(level, b.attackerFactionId, b.site, ticks);
        }
        if (b.defendersRouted(threshold)) {
            glow(level, b.defenders, ticks);
            glowArmour(level, b.defenderFactionId, b.site, ticks);
        }
    }

    /** Light this faction's vehicles near the field. */
    private static void glowArmour(ServerLevel level, String factionId, BlockPos site, int ticks) {
        TankManager.highlightVehicles(level, factionId, site,
                VRConfig.COMMON.TANK_DEPLOY_DISTANCE.get() * 2.0,
                ticks);
    }

    private static void glow(ServerLevel level, List<UUID> roster, int ticks) {
        for (UUID id : roster) {
            if (level.m_8791_(id) instanceof AbstractRecruitEntity r && !r.m_21224_())
                r.m_7292_(new MobEffectInstance(
                        MobEffects.f_19619_, ticks, 0, false, false, true));
        }
    }

    /**
     * The count used for both the break check and the spectator boss bar — the ONE
     * place "how many of this side are still fighting" is defined, so the two cannot
     * drift apart. Men who ran ({@link Battle#withdrawn}) are excluded.
     */
    private static int countAlive(ServerLevel level, Battle b, List<UUID> roster) {
        int n = 0;
        for (UUID id : roster) {
            if (b.fallen.contains(id)) continue; // dead entity IS still loaded; must not count
            if (b.withdrawn.contains(id)) continue; // ran for home: gone from THIS battle's field
            // An unloaded member is counted as alive.
            Entity e = level.m_8791_(id);
            if (e == null) { n++; continue; }
            if (e instanceof AbstractRecruitEntity r && !r.m_21224_()) n++;
        }
        return n;
    }

    /**
     * A sentence for a battle that ended without a winner: either nobody is left
     * standing, or the fight was broken up by other factions.
     */
    private static String endedWithoutAWinner(ServerLevel level, Battle b, int attLost, int defLost) {
        String pair = name(level, b.attackerFactionId) + " and " + name(level, b.defenderFactionId);
        if (!b.isContested())
            return "The " + b.kind.key() + " between " + pair
                    + " has ended with nobody left standing.";

        // Sort for a stable order.
        List<String> others = new ArrayList<>();
        for (String f : b.interveners) others.add(name(level, f));
        Collections.sort(others);

        String who = others.size() == 1
                ? others.get(0) + " has"
                : String.join(", ", others.subList(0, others.size() - 1)) + " and "
                        + others.get(others.size() - 1) + " have";
        // The fight was broken up by others; no side claims the field.
        return "The " + b.kind.key() + " between " + pair + " was broken up: " + who
                + " fallen on both armies, and neither took the field ("
                + attLost + " and " + defLost + " lost). No side claims the victory.";
    }

    private static void resolve(ServerLevel level, Battle b, Battle.State state) {
        b.state = state;
        long now = level.m_46467_();
        if (b.kind == BattleKind.SIEGE && !b.abstractMode)
            reabstractPhysicalSiege(level, b, now);
        // A field army's men fought in view come back to it from the bodies still standing.
        if (b.kind != BattleKind.SIEGE && !b.abstractMode) {
            if (b.attackerArmyId != null) reabstractPhysicalSiegeSide(level, b, b.abstractAttackers, now);
            if (b.defenderArmyId != null) reabstractPhysicalSiegeSide(level, b, b.abstractDefenders, now);
        }
        BattleData.setCooldown(b.attackerFactionId, b.defenderFactionId,
                now + VRConfig.COMMON.BATTLE_COOLDOWN_TICKS.get());
        // Capture the loss figures BEFORE release() moves the survivors home.
        int attLost = deadCount(level, b, b.attackers);
        int defLost = deadCount(level, b, b.defenders);

        if (b.kind == BattleKind.SIEGE) {
            if (state != Battle.State.ATTACKER_WON && b.defenderArmyId != null)
                FieldArmyManager.acceptBattleSurvivors(level, b, false,
                        state == Battle.State.DEFENDER_WON);
            resolveAbstractSiege(level, b, state, attLost, defLost);
            FieldArmyManager.finishSiege(level, b, state == Battle.State.ATTACKER_WON);
            // The siege consumes any remembered order.
            BattleData.takeOrderedTroops(b.attackerFactionId, b.defenderCenter);
            return;
        }

        // Survivors belonging to field armies rejoin them; true when the attacker's
        // army carries on its campaign.
        boolean attackerCampaign =
                FieldArmyManager.acceptBattleSurvivors(level, b, true,
                        state == Battle.State.ATTACKER_WON);
        FieldArmyManager.acceptBattleSurvivors(level, b, false,
                state == Battle.State.DEFENDER_WON);
        // An abstract field victory queues its following siege with the attacker's
        // survivors. Other outcomes, and a failed queue, release normally.
        Battle queuedSiege = state == Battle.State.ATTACKER_WON
                && b.kind == BattleKind.BATTLEFIELD && b.abstractMode && !attackerCampaign
                ? queueAbstractSiege(level, b) : null;
        if (queuedSiege != null) {
            returnRouted(level, b, b.abstractAttackers);
            List<AbstractBattleCombatant> withdrawing = new ArrayList<>();
            for (AbstractBattleCombatant a : b.abstractAttackers)
                if (a.position == AbstractBattleCombatant.Position.WITHDRAWING) withdrawing.add(a);
            releaseAbstractSide(level, b, withdrawing, b.attackerFactionId, b.attackerCenter);
            releaseAbstractSide(level, b, b.abstractDefenders, b.defenderFactionId, b.defenderCenter);
            // Release the vehicles left behind and any independent armies.
            AbstractBattleAssets.release(level, b.abstractAttackerVehicles);
            AbstractBattleAssets.release(level, b.abstractDefenderVehicles);
            releaseIndependentArmies(level, b);
        } else {
            // No siege follows: everyone goes home.
            release(level, b);
        }

        // Take the remembered order for this village, if any.
        int ordered = BattleData.takeOrderedTroops(b.attackerFactionId, b.defenderCenter);

        switch (state) {
            case ATTACKER_WON -> {
                announce(level, b, "" + name(level, b.attackerFactionId)
                        + " has won the " + b.kind.key() + " against "
                        + name(level, b.defenderFactionId) + " ("
                        + attLost + " lost against " + defLost + ").");
                // The conqueror may now besiege what it could only fight over.
                BattleData.authorizeSiege(b.attackerFactionId, b.defenderCenter,
                        now + VRConfig.COMMON.BATTLE_SIEGE_AUTH_TICKS.get());
                // A won battlefield leads to a siege; a won skirmish only when it was ordered.
                if (b.kind == BattleKind.BATTLEFIELD && queuedSiege == null && !attackerCampaign) onBattlefieldWon(level, b, ordered);
                else if (b.kind == BattleKind.SKIRMISH && ordered > 0) onOrderedFieldWon(level, b, ordered);
            }
            case DEFENDER_WON -> {
                announce(level, b, "" + name(level, b.defenderFactionId)
                        + " has held the field against "
                        + name(level, b.attackerFactionId) + " ("
                        + defLost + " lost against " + attLost + ").");
                // A held battlefield blocks sieges of this village for a while.
                if (b.kind == BattleKind.BATTLEFIELD)
                    BattleData.blockSiege(b.attackerFactionId, b.defenderCenter,
                            now + VRConfig.COMMON.BATTLE_SIEGE_BLOCK_TICKS.get());
            }
            default -> announce(level, b, endedWithoutAWinner(level, b, attLost, defLost));
        }
        // Both sides' war standing reacts to the outcome.
        boolean attackerWon = state == Battle.State.ATTACKER_WON;
        boolean defenderWon = state == Battle.State.DEFENDER_WON;
        WarReaction.note(level,
                b.attackerFactionId, attackerWon, b.site, b.kind.key());
        WarReaction.note(level,
                b.defenderFactionId, defenderWon, b.defenderCenter, b.kind.key());

        // Settle the sides' commitments to this battle.
        String winner = attackerWon ? b.attackerFactionId
                : (defenderWon ? b.defenderFactionId : null);
        SideCommitment.settle(level, "battle:" + b.id, winner, b.site);
    }

    /**
     * Settle a siege from its abstract records: failure sends everyone home; success
     * transfers the village and garrisons it with the surviving attackers.
     */
    private static void resolveAbstractSiege(ServerLevel level, Battle siege,
                                             Battle.State state, int attackerLosses,
                                             int defenderLosses) {
        if (state != Battle.State.ATTACKER_WON) {
            release(level, siege);
            VillageFaction owner = VillageFactionManager.getFaction(siege.defenderFactionId);
            salvageMilitiaDeaths(level, siege, owner);
            announce(level, siege, state == Battle.State.DEFENDER_WON
                    ? "" + name(level, siege.defenderFactionId) + " has repelled the siege ("
                    + defenderLosses + " lost against " + attackerLosses + ")."
                    : "The siege between " + name(level, siege.attackerFactionId) + " and "
                    + name(level, siege.defenderFactionId) + " has ended without a victor.");
            WarReaction.note(level,
                    siege.attackerFactionId, false, siege.site, "siege");
            WarReaction.note(level,
                    siege.defenderFactionId, state == Battle.State.DEFENDER_WON, siege.site, "siege");
            SideCommitment.settle(level, "battle:" + siege.id,
                    state == Battle.State.DEFENDER_WON ? siege.defenderFactionId : null, siege.site);
            return;
        }

        // The defenders' survivors go home.
        releaseAbstractSide(level, siege, siege.abstractDefenders, siege.defenderFactionId,
                siege.defenderCenter);
        // Transfer the village to the attacker.
        boolean conquered = VillageFastConquest.conquerAbstract(level, siege.defenderCenter,
                siege.attackerFactionId, siege.defenderFactionId);
        VillageFaction winner = VillageFactionManager.getFaction(siege.attackerFactionId);
        if (conquered && winner != null) {
            salvageMilitiaDeaths(level, siege, winner);
            List<AbstractRecruit> overflow = new ArrayList<>();
            for (AbstractBattleCombatant c : siege.abstractAttackers) {
                if (!c.alive() || siege.withdrawn.contains(c.id)) continue;
                // Routed men take refuge instead of garrisoning the village.
                if ((c.position == AbstractBattleCombatant.Position.ROUTED
                        || c.position == AbstractBattleCombatant.Position.WITHDRAWING)
                        && sendRouted(level, siege, c)) continue;
                AbstractRecruit r = c.record();
                if (MilitiaManager.demobilize(level, r, winner, siege.defenderCenter)) continue;
                if (!winner.addAbstractRecruit(siege.defenderCenter, r)) overflow.add(r);
            }
            VillageFactionSaveData.get(level).m_77762_();
            if (!overflow.isEmpty())
                TroopColumnManager.sendExisting(level, winner, siege.site,
                        siege.defenderCenter, overflow, winner.id);
            AbstractBattleAssets.release(level, siege.abstractAttackerVehicles);
            AbstractBattleAssets.release(level, siege.abstractDefenderVehicles);
            releaseIndependentArmies(level, siege);
            SideCommitment.settle(level, "battle:" + siege.id, siege.attackerFactionId, siege.site);
            return;
        }

        // The transfer failed: the attackers withdraw home.
        releaseAbstractSide(level, siege, siege.abstractAttackers, siege.attackerFactionId,
                siege.attackerCenter);
        announce(level, siege, "The siege ended, but its claim could not be transferred; "
                + "the surviving army has withdrawn.");
        salvageMilitiaDeaths(level, siege, VillageFactionManager.getFaction(siege.defenderFactionId));
        AbstractBattleAssets.release(level, siege.abstractAttackerVehicles);
        AbstractBattleAssets.release(level, siege.abstractDefenderVehicles);
        releaseIndependentArmies(level, siege);
    }

    /** The count of {@code side} that left the field DEAD. The entity branch and the
     * abstract branch disagree about how a dead man looks, so this has to know both:
     * an abstract combatant is dead iff it is no longer {@code alive()}. */
    private static int deadCount(ServerLevel level, Battle b, List<UUID> side) {
        if (b.abstractMode) {
            List<AbstractBattleCombatant> cs = side == b.attackers
                    ? b.abstractAttackers : b.abstractDefenders;
            int n = 0;
            for (AbstractBattleCombatant c : cs) if (!c.alive()) n++;
            return n;
        }
        int n = 0;
        for (UUID id : side) {
            if (b.fallen.contains(id)) { n++; continue; }
            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity r && r.m_21224_()) n++;   // dying counts as dead
        }
        return n;
    }

    /**
     * A won battlefield launches a forced siege of the defender's village, sized by
     * its garrison plus a bonus, or by the ordered troops.
     */
    private static void onBattlefieldWon(ServerLevel level, Battle b, int ordered) {
        VillageFaction att = VillageFactionManager.getFaction(b.attackerFactionId);
        VillageFaction def = VillageFactionManager.getFaction(b.defenderFactionId);
        if (att == null || def == null) {
            return;
        }

        // Size the assault by the defender's garrison.
        VillageNPCGroupManager.NPCGroup defGroup =
                VillageNPCGroupManager.findVillageGroupNear(
                        level, b.defenderFactionId, b.defenderCenter, GARRISON_RADIUS);
        int defenders = Math.max(1, defGroup != null ? defGroup.members.size() : 1);
        int commanded = defenders + VRConfig.COMMON.BATTLEFIELD_SIEGE_BONUS.get();
        // An ordered assault brings the ordered number.
        if (ordered > 0) commanded = ordered;
        AssaultManager.launch(level, att, b.attackerCenter, def, b.defenderCenter, true, commanded);
    }

    /** A won ordered skirmish goes on to the ordered siege. */
    private static void onOrderedFieldWon(ServerLevel level, Battle b, int ordered) {
        VillageFaction att = VillageFactionManager.getFaction(b.attackerFactionId);
        VillageFaction def = VillageFactionManager.getFaction(b.defenderFactionId);
        if (att == null || def == null) {
            return;
        }
        AssaultManager.launch(level, att, b.attackerCenter, def, b.defenderCenter, true, ordered);
    }

    // ===================================================================
    //  Resolution helpers
    // ===================================================================

    /** March every survivor home and fold them back into their villages. */
    private static void release(ServerLevel level, Battle b) {
        if (b.abstractMode) {
            releaseAbstractSide(level, b, b.abstractAttackers, b.attackerFactionId, b.attackerCenter);
            releaseAbstractSide(level, b, b.abstractDefenders, b.defenderFactionId, b.defenderCenter);
            // Surviving vehicles go home as assets.
            AbstractBattleAssets.release(level, b.abstractAttackerVehicles);
            AbstractBattleAssets.release(level, b.abstractDefenderVehicles);
            releaseIndependentArmies(level, b);
            return;
        }
        marchHome(level, b.attackers, b.attackerFactionId, b.attackerCenter);
        marchHome(level, b.defenders, b.defenderFactionId, b.defenderCenter);
        for (AbstractBattleArmy independent : b.independentArmies.values())
            marchHome(level, independent.roster, independent.factionId, independent.home);
    }

    private static void releaseIndependentArmies(ServerLevel level, Battle b) {
        for (AbstractBattleArmy army : b.independentArmies.values()) {
            releaseAbstractSide(level, b, army.soldiers, army.factionId, army.home);
            AbstractBattleAssets
                    .release(level, army.vehicles);
        }
    }

    /**
     * Send a side's living abstract soldiers home: routed ones seek refuge, militia
     * demobilise, the rest rejoin the village, and any overflow marches as a column.
     */
    private static void releaseAbstractSide(ServerLevel level, Battle battle,
                                            List<AbstractBattleCombatant> side,
                                            String factionId, BlockPos home) {
        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        List<AbstractRecruit> returning = new ArrayList<>();
        for (AbstractBattleCombatant combatant : side) {
            if (!combatant.alive() || battle.withdrawn.contains(combatant.id)) continue;
            if (combatant.position == AbstractBattleCombatant.Position.ROUTED
                    || combatant.position == AbstractBattleCombatant.Position.WITHDRAWING) {
                if (sendRouted(level, battle, combatant))
                    continue;
            }
            if (faction == null || home == null) continue;
            AbstractRecruit record = combatant.record();
            if (MilitiaManager.demobilize(level, record, faction, home)) continue;
            // What the village cannot take marches home as a column.
            if (!faction.addAbstractRecruit(home, record)) returning.add(record);
        }
        VillageFactionSaveData.get(level).m_77762_();
        if (!returning.isEmpty())
            TroopColumnManager.sendExisting(level, faction, battle.site, home, returning, faction.id);
    }

    /** Let the village's final owner salvage the dead of both sides. */
    private static void salvageMilitiaDeaths(ServerLevel level, Battle siege,
                                             VillageFaction finalOwner) {
        if (finalOwner == null) return;
        for (AbstractBattleCombatant dead : siege.abstractAttackers)
            if (!dead.alive()) MilitiaManager.salvageSiegeDeath(level, dead.record(), finalOwner);
        for (AbstractBattleCombatant dead : siege.abstractDefenders)
            if (!dead.alive()) MilitiaManager.salvageSiegeDeath(level, dead.record(), finalOwner);
    }

    /**
     * Clear battle tags from a side's loaded members. Village soldiers demobilise if
     * militia, stay if already near home, or are captured into a column marching home.
     */
    private static void marchHome(ServerLevel level, List<UUID> side,
                                  String factionId, BlockPos home) {
        VillageFaction faction = factionId == null
                ? null : VillageFactionManager.getFaction(factionId);
        List<AbstractRecruit> returning = new ArrayList<>();
        BlockPos formation = null;

        for (UUID id : side) {
            if (!(level.m_8791_(id) instanceof AbstractRecruitEntity r)) continue;
            CompoundTag pd = r.getPersistentData();
            pd.m_128473_("VR_Battle");
            FieldCaptain.unmark(r);
            pd.m_128473_("VR_Attacker");
            pd.m_128473_("VR_AttackCX"); pd.m_128473_("VR_AttackCY"); pd.m_128473_("VR_AttackCZ");
            AttackGoalEvents.removeAttackerGoals(r);

            if (faction == null || home == null
                    || !Morale.isVillageSoldier(r)) continue;  // hired/kin stay

            if (formation == null) formation = r.m_20183_();
            AbstractRecruit paper = AbstractRecruit.capture(r);
            if (MilitiaManager.demobilize(level, paper, faction, home)) {
                r.m_146870_();        // militia returns to the ledger
                continue;
            }
            if (r.m_20183_().m_123331_(home) <= ALREADY_HOME_RADIUS * ALREADY_HOME_RADIUS) continue;
            returning.add(paper);
            r.m_146870_();
        }
        if (!returning.isEmpty())
            TroopColumnManager.sendExisting(level, faction, formation, home, returning, faction.id);
    }

    /**
     * Capture a physical siege's attackers and defenders back into abstract records
     * before it is settled; missing bodies count as dead.
     */
    private static void reabstractPhysicalSiege(ServerLevel level, Battle battle, long now) {
        reabstractPhysicalSiegeSide(level, battle, battle.abstractAttackers, now);
        reabstractPhysicalSiegeSide(level, battle, battle.abstractDefenders, now);
        battle.abstractMode = true;
        battle.abstractLastTick = now;
    }

    private static void reabstractPhysicalSiegeSide(ServerLevel level, Battle battle,
                                                    List<AbstractBattleCombatant> side, long now) {
        for (int i = 0; i < side.size(); i++) {
            AbstractBattleCombatant old = side.get(i);
            if (battle.withdrawn.contains(old.id)
                    || old.position == AbstractBattleCombatant.Position.ROUTED
                    || old.position == AbstractBattleCombatant.Position.WITHDRAWING) continue;
            Entity entity = level.m_8791_(old.id);
            if (!(entity instanceof AbstractRecruitEntity r) || !r.m_6084_()) {
                old.health = 0; old.position = AbstractBattleCombatant.Position.DEAD; continue;
            }
            CompoundTag pd = r.getPersistentData();
            pd.m_128473_("VR_Battle"); pd.m_128473_("VR_Attacker");
            pd.m_128473_("VR_AttackCX"); pd.m_128473_("VR_AttackCY"); pd.m_128473_("VR_AttackCZ");
            AttackGoalEvents.removeAttackerGoals(r);
            FieldCaptain.unmark(r);
            AbstractBattleCombatant fresh = AbstractBattleCombatant.capture(
                    old.factionId, old.home, AbstractRecruit.capture(r).demobilised(), now);
            fresh.id = old.id;
            side.set(i, fresh);
            r.m_146870_();
        }
    }

    private static void hold(ServerLevel level, Battle b) {
        try {
            VillageChunkLoader.hold(
                    level, b.site, 8 * 20L, "battle");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Tell both sides and their allies about the battle, with a button to join it.
     * Bystanders are not told.
     */
    private static void inviteToJoin(ServerLevel level, Battle b) {
        if (!VRConfig.COMMON.BATTLE_JOIN_INVITE.get()) return;
        try {
            MutableComponent ownMine = Component.m_237113_("[War] ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_("Your village is fighting a " + b.kind.key() + " at ").m_130940_(ChatFormatting.YELLOW));
            MutableComponent ally = Component.m_237113_("[War] ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_("An ally is fighting a " + b.kind.key() + " at ").m_130940_(ChatFormatting.YELLOW));
            MutableComponent tail = Component.m_237119_()
                    .m_7220_(Component.m_237113_("[" + b.site.m_123341_() + ", " + b.site.m_123343_() + "]").m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(". ").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(joinButton());
            for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
                if (p.m_9236_() != level) continue;
                Team team = p.m_5647_();
                if (team == null) continue;
                String id = team.m_5758_();
                boolean attacker = Allies.isSelfOrAlly(id, b.attackerFactionId);
                boolean defender = Allies.isSelfOrAlly(id, b.defenderFactionId);
                // Only the sides and their allies are told.
                if (!attacker && !defender) continue;
                // The sides themselves hear about their village; allies hear about an ally.
                boolean mine = id.equals(b.attackerFactionId) || id.equals(b.defenderFactionId);
                p.m_213846_((mine ? ownMine : ally).m_6881_().m_7220_(tail));
            }
        } catch (Throwable ignored) {
        }
    }

    /** The button on the invite; a click runs the join command. */
    private static MutableComponent joinButton() {
        return Component.m_237113_("[JOIN]").m_130948_(Style.f_131099_
                .m_131140_(ChatFormatting.GREEN).m_131136_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/vrbattles join"))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237113_("Join the battle \u2014 you will be teleported to your side"))));
    }

    private static void announce(ServerLevel level, Battle b, String text) {
        try {
            double radius = VRConfig.COMMON.BATTLE_ANNOUNCE_RADIUS.get();
            double radiusSq = radius * radius;
            Component msg = Component.m_237113_("[War] ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_(text).m_130940_(ChatFormatting.YELLOW));
            for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
                if (p.m_9236_() != level) continue;
                // A participant always hears their own battle; anyone else hears it
                // only near the field.
                boolean participant = false;
                Team team = p.m_5647_();
                if (team != null) {
                    String id = team.m_5758_();
                    participant = Allies.isSelfOrAlly(id, b.attackerFactionId)
                            || Allies.isSelfOrAlly(id, b.defenderFactionId)
                            || b.independentArmies.containsKey(id);
                }
                if (!participant && p.m_20183_().m_123331_(b.site) > radiusSq) continue;
                p.m_213846_(msg);
            }
        } catch (Throwable ignored) {
            // never let a chat broadcast break the tick
        }
    }

    private static String siegeDestructionHint() {
        return " After the defenders are gone, fully mine the village centre 10 times to destroy it. If you belong to a faction, you can continue the siege and conquer the village instead.";
    }

    private static String name(ServerLevel level, String factionId) {
        return Contract.factionDisplay(level, factionId);
    }

    // ===================================================================
    //  Orphan sweep: a battle tag must never outlive its battle
    // ===================================================================

    /**
     * Clear battle tags and attack orders from recruits near players that belong to
     * no active battle.
     */
    public static void cullOrphans(ServerLevel level) {
        if (!VRConfig.COMMON.BATTLES_ENABLED.get()) return;
        BattleData.ensureLoaded(level);
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            if (p.m_9236_() != level) continue;
            AABB box = p.m_20191_().m_82400_(160.0);
            for (AbstractRecruitEntity r : level.m_6443_(AbstractRecruitEntity.class, box,
                    e -> e.getPersistentData().m_128471_("VR_Battle"))) {
                if (BattleData.battleOf(r.m_20148_()) != null) continue;   // owned by a live battle
                CompoundTag pd = r.getPersistentData();
                pd.m_128473_("VR_Battle");
                pd.m_128473_("VR_Attacker");
                pd.m_128473_("VR_AttackCX"); pd.m_128473_("VR_AttackCY"); pd.m_128473_("VR_AttackCZ");
                AttackGoalEvents.removeAttackerGoals(r);
            }
        }
    }
}
