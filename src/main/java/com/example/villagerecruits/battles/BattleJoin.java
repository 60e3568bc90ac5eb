/*
 * Adds fighters to battles already listed in BattleData.ACTIVE. The fighters are either live
 * recruit bodies reinforcing a siege's defenders, or a marching party that comes within a
 * configured radius of a battle site. Both paths call sideFor to pick the faction's side. In
 * abstract mode men become AbstractBattleCombatant entries; otherwise they stay as entities tagged
 * VR_Battle in their persistent data. Every successful join grows the roster list and the start
 * and alive counters together, marks BattleData dirty, and then calls announce. A faction that
 * interferes gets its own AbstractBattleArmy in independentArmies, keyed by faction id, instead of
 * joining either side.
 */
package com.example.villagerecruits.battles;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.Allies;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.AttackGroupManager;
import com.example.villagerecruits.party.MarchingParty;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Brings more men into battles already being fought: live recruit bodies reinforcing the defence of a siege, and
 * marching parties that pass near a battle and take a side in it (gated by {@code BATTLE_PASSING_JOIN}).
 */
public final class BattleJoin {

    private BattleJoin() {}

    /**
     * Adds live recruit bodies to the defending side of a siege. In abstract mode each body is folded into an abstract
     * combatant and removed from the world; otherwise it is flagged for the battle and sent to the defender centre.
     * Returns true if any body joined.
     */
    public static boolean reinforceDefenceWithLiveBodies(ServerLevel level, List<AbstractRecruitEntity> bodies,
                                                         String factionId, Battle battle) {
        if (level == null || bodies == null || bodies.isEmpty() || factionId == null || battle == null) return false;
        // Only a running siege takes bodies, and only when the faction resolves to DEFENDER,
        // either directly or through an alliance; attackers and interferers are turned away here.
        if (battle.isOver() || battle.kind != BattleKind.SIEGE || sideFor(factionId, battle) != Side.DEFENDER) return false;

        // Null entries and bodies that fail either entity state check are dropped before counting,
        // so they are neither moved nor captured.
        List<AbstractRecruitEntity> alive = bodies.stream()
                .filter(r -> r != null && r.m_6084_() && !r.m_213877_())
                .toList();
        if (alive.isEmpty()) return false;
        // In live mode joined is decremented for each body already on the defender roster, so
        // re-sending a body does not count it twice. For example, three alive bodies with one
        // already listed gives 2. Abstract mode never decrements.
        int joined = alive.size();

        if (battle.abstractMode) {
            long now = level.m_46467_();
            for (AbstractRecruitEntity body : alive) {
                // The body's state is captured before the entity is removed below, so the
                // combatant keeps what the body carried.
                AbstractRecruit man = AbstractRecruit.capture(body);
                // An ally's men are filed under the defender as on loan from their own faction.
                if (!factionId.equals(battle.defenderFactionId)) man = man.lentBy(factionId);
                AbstractBattleCombatant soldier = AbstractBattleCombatant.capture(battle.defenderFactionId,
                        battle.defenderCenter, man, now);
                battle.abstractDefenders.add(soldier);
                battle.defenders.add(soldier.id);
                body.m_146870_();
            }
        } else {
            for (AbstractRecruitEntity body : alive) {
                CompoundTag data = body.getPersistentData();
                // VR_LoanOwner is the live-mode counterpart of lentBy: it records which allied
                // faction lent the man.
                data.m_128379_("VR_Battle", true);
                if (!factionId.equals(battle.defenderFactionId)) data.m_128359_("VR_LoanOwner", factionId);
                // The target is cleared and the hold position dropped first; otherwise an existing
                // order could keep the body from walking to the defender centre.
                body.m_6710_(null);
                body.clearHoldPos();
                body.setMovePos(battle.defenderCenter);
                body.setShouldMovePos(true);
                if (!battle.defenders.contains(body.m_20148_())) battle.defenders.add(body.m_20148_());
                else joined--;
            }
        }

        // Start and alive grow by the same amount. With two new men joining 10 starting defenders
        // of whom 6 are alive, the counts become 12 and 8.
        battle.defenderStart += joined;
        battle.defendersAlive += joined;
        BattleData.markDirty();
        announce(level, battle, factionId, Side.DEFENDER, joined);
        return true;
    }

    private enum Side { ATTACKER, DEFENDER, INTERFERE, NONE }

    /** A marching party passing near a battle joins the first one it has a side in. Returns true if it joined. */
    public static boolean joinIfPassing(ServerLevel level, MarchingParty party,
                                         String factionId, BlockPos where) {
        if (!VRConfig.COMMON.BATTLE_PASSING_JOIN.get()) return false;
        if (level == null || party == null || factionId == null || where == null) return false;
        if (party.isEmpty()) return false;

        double radius = VRConfig.COMMON.BATTLE_PASSING_JOIN_RADIUS.get();
        // The radius is squared once so it can be compared with the squared-distance value from
        // m_123331_. A radius of 16 gives 256, so a site 15 blocks away (225) qualifies.
        double maxSq = radius * radius;

        // A snapshot of ACTIVE is iterated so that any change to the list while commit runs does
        // not disturb the loop.
        for (Battle b : new ArrayList<>(BattleData.ACTIVE)) {
            if (b == null || b.isOver() || b.site == null) continue;
            if (b.site.m_123331_(where) > maxSq) continue;
            Side side = sideFor(factionId, b);
            if (side == Side.NONE) continue;
            // The first battle in list order where the faction has a side wins. If commit then
            // fails, false is returned without trying later battles.
            return commit(level, party, factionId, b, side);
        }
        return false;
    }

    /** Which side this faction takes: its own or an ally's first, otherwise it interferes if at war with either. */
    private static Side sideFor(String factionId, Battle b) {
        // Order decides ties. A faction allied with both sides joins the attackers, because the
        // attacker checks come first. At war with either side, or with both, gives INTERFERE.
        if (factionId.equals(b.attackerFactionId)) return Side.ATTACKER;
        if (factionId.equals(b.defenderFactionId)) return Side.DEFENDER;
        if (Allies.isSelfOrAlly(b.attackerFactionId, factionId)) return Side.ATTACKER;
        if (Allies.isSelfOrAlly(b.defenderFactionId, factionId)) return Side.DEFENDER;
        boolean vsAttacker = FactionTargeting.atWar(factionId, b.attackerFactionId);
        boolean vsDefender = FactionTargeting.atWar(factionId, b.defenderFactionId);
        return (vsAttacker || vsDefender) ? Side.INTERFERE : Side.NONE;
    }

    /**
     * Places the party on the chosen side. Abstract battles take the party's paper recruits; live
     * battles materialise the party and use its standing UUIDs.
     */
    private static boolean commit(ServerLevel level, MarchingParty party, String factionId,
                                   Battle b, Side side) {
        if (b.abstractMode) {
            if (party.paper.isEmpty()) return false;
            // The list is copied because paper is cleared once the men have been captured.
            List<AbstractRecruit> arrived = new ArrayList<>(party.paper);

            if (side == Side.INTERFERE) {
                // An interfering faction fights as its own army, homed on its nearest centre if it has one.
                BlockPos home = b.site;
                VillageFaction faction = VillageFactionManager.getFaction(factionId);
                if (faction != null) {
                    BlockPos found = VillageFactionManager.getNearestCenterOfFaction(level, faction, b.site);
                    if (found != null) home = found;
                }
                // The effectively final copy is needed because home is reassigned above and the
                // lambda captures it.
                BlockPos finalHome = home;
                // A faction that already interferes reuses its army. Later arrivals are added to
                // it and keep its original home.
                AbstractBattleArmy army = b.independentArmies.computeIfAbsent(factionId,
                        id -> new AbstractBattleArmy(id, finalHome));
                long now = level.m_46467_();
                for (AbstractRecruit man : arrived) {
                    AbstractBattleCombatant soldier = AbstractBattleCombatant.capture(factionId, army.home, man, now);
                    army.soldiers.add(soldier);
                    army.roster.add(soldier.id);
                }
                army.start += arrived.size();
                army.alive += arrived.size();
                party.paper.clear();
                BattleData.markDirty();
                announce(level, b, factionId, side, arrived.size());
                return true;
            }

            // Combatants, roster, home and host faction are all picked from the same side flag, so
            // the men land consistently on one side.
            List<AbstractBattleCombatant> combatants = (side == Side.ATTACKER) ? b.abstractAttackers : b.abstractDefenders;
            List<UUID> roster = (side == Side.ATTACKER) ? b.attackers : b.defenders;
            long now = level.m_46467_();
            BlockPos home = (side == Side.ATTACKER) ? b.attackerCenter : b.defenderCenter;
            String hostFaction = (side == Side.ATTACKER) ? b.attackerFactionId : b.defenderFactionId;
            for (AbstractRecruit man : arrived) {
                // An ally's men are filed under the host faction as on loan.
                AbstractRecruit filed = factionId.equals(hostFaction) ? man : man.lentBy(factionId);
                AbstractBattleCombatant soldier = AbstractBattleCombatant.capture(hostFaction, home, filed, now);
                combatants.add(soldier);
                roster.add(soldier.id);
            }
            if (side == Side.ATTACKER) {
                b.attackerStart += arrived.size();
                b.attackersAlive += arrived.size();
            } else {
                b.defenderStart += arrived.size();
                b.defendersAlive += arrived.size();
            }
            // Clearing paper after capture keeps the same men from being committed to another
            // battle.
            party.paper.clear();
            BattleData.markDirty();
            announce(level, b, factionId, side, arrived.size());
            return true;
        }

        // Flag each body as it materialises so it is recognised as a battle participant.
        party.materialise(level, b.site, body -> body.getPersistentData().m_128379_("VR_Battle", true));
        // The list is read after materialise has run. If it comes back empty, false is returned
        // even though materialise was already called.
        List<UUID> arrived = new ArrayList<>(party.standing);
        if (arrived.isEmpty()) return false;

        if (side != Side.INTERFERE) {
            List<UUID> roster = (side == Side.ATTACKER) ? b.attackers : b.defenders;
            roster.addAll(arrived);
            if (side == Side.ATTACKER) {
                b.attackerStart += arrived.size();
                b.attackersAlive += arrived.size();
            } else {
                b.defenderStart += arrived.size();
                b.defendersAlive += arrived.size();
            }
            BattleData.markDirty();
        } else {
            BlockPos home = b.site;
            VillageFaction faction = VillageFactionManager.getFaction(factionId);
            if (faction != null) {
                BlockPos found = VillageFactionManager.getNearestCenterOfFaction(level, faction, b.site);
                if (found != null) home = found;
            }
            BlockPos finalHome = home;
            AbstractBattleArmy army = b.independentArmies.computeIfAbsent(factionId,
                    id -> new AbstractBattleArmy(id, finalHome));
            army.roster.addAll(arrived);
            army.start += arrived.size();
            army.alive += arrived.size();
            BattleData.markDirty();
        }

        // All arrived men go to deployAsAttackers around the site, including interferers; the
        // deploy distance comes from config.
        double deploy = VRConfig.COMMON.BATTLE_DEPLOY_DISTANCE.get();
        AttackGroupManager.deployAsAttackers(level, factionId, arrived, b.site, deploy);
        // The men who stood already are flagged too, once deployed (which may swap one into a field captain).
        for (UUID id : arrived)
            if (level.m_8791_(id) instanceof AbstractRecruitEntity body) body.getPersistentData().m_128379_("VR_Battle", true);
        // Both lists are cleared so the party holds no men after committing.
        party.standing.clear();
        party.paper.clear();

        announce(level, b, factionId, side, arrived.size());
        return true;
    }

    private static void announce(ServerLevel level, Battle b, String factionId, Side side, int n) {
        // The count n appears only in the reinforcement text; an interfering message names both
        // faction ids instead. Example: "north has reinforced the siege with 4 men."
        String what = side == Side.INTERFERE
                ? " has fallen on the " + b.kind.key() + " between " + b.attackerFactionId + " and " + b.defenderFactionId + "!"
                : " has reinforced the " + b.kind.key() + " with " + n + " men.";
        try {
            // The gold "[Battle] " prefix is followed by the body, coloured red for interference
            // and yellow for reinforcement.
            Component msg = Component.m_237113_("[Battle] ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_(factionId + what)
                            .m_130940_(side == Side.INTERFERE ? ChatFormatting.RED : ChatFormatting.YELLOW));
            // Bystanders hear the message within four times the join radius. A radius of 16 gives
            // 64 blocks, compared squared as 4096.
            double range = VRConfig.COMMON.BATTLE_PASSING_JOIN_RADIUS.get() * 4.0;
            double rangeSq = range * range;
            for (ServerPlayer p : level.m_6907_()) {
                // Players on a side of the battle (or their allies) hear it anywhere; others only within range.
                boolean participant = false;
                // When m_5647_ returns non-null, its m_5758_ string is used as the viewer's
                // faction id and checked against both sides and the interfering armies.
                if (p.m_5647_() != null) {
                    String viewer = p.m_5647_().m_5758_();
                    participant = Allies.isSelfOrAlly(viewer, b.attackerFactionId)
                            || Allies.isSelfOrAlly(viewer, b.defenderFactionId)
                            || b.independentArmies.containsKey(viewer);
                }
                if (participant || p.m_20183_().m_123331_(b.site) <= rangeSq) p.m_213846_(msg);
            }
        } catch (RuntimeException e) {
            // announcing is best-effort
        }
    }
 }
