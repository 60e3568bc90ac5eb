package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleData;
import com.example.villagerecruits.battles.BattleManager;
import com.example.villagerecruits.battles.SiegeWatch;
import com.example.villagerecruits.claim.SiegeClaimants;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.Contract;
import com.example.villagerecruits.economy.VillagePopulationLedger;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.npcgroups.AttackGroupManager;
import com.example.villagerecruits.npcgroups.FieldArmyManager;
import com.example.villagerecruits.util.EscortTeleport;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.world.PlayerSimulationRange;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Team;

/**
 * Launches village assaults. When both sides are within player simulation range,
 * the human players of the attacking faction (and its allies) are offered a
 * <b>[JOIN]</b> button; once the deploy delay has passed and the defenders are
 * ready, {@link AttackGroupManager} spawns the attack group and joined players are
 * teleported to it with their nearby recruits. Otherwise the clash is handed to
 * {@link BattleManager#startAbstractSiege}.
 *
 * <p><b>Peace lock.</b> Two factions that just fought, are still fighting or still
 * have attackers deployed on each other may not be treated as at peace until
 * {@code PEACE_LOCK_TICKS} have elapsed.</p>
 */
public class AssaultManager {

    /** A live assault awaiting its deploy time. */
    private static final class PendingAssault {
        final int id;
        final String attackerFactionId;
        final VillageFaction attacker;
        final BlockPos attackerCenter;
        final VillageFaction defender;
        final BlockPos defenderCenter;
        final boolean reinforce;
        /** Army size ordered for the campaign ({@code 0} if none was given). */
        final int commandedAmount;

        /** Players who clicked [JOIN]. */
        final Set<UUID> joined = new HashSet<>();
        /** Earliest tick at which the attack group is spawned and joined players are deployed. */
        final long teleportDueTick;
        /** Loaded defender count at the last readiness check; -1 before the first check. */
        int lastLoadedDefenders = -1;
        /** After this tick the defenders count as ready even if their count never stabilized. */
        final long readyDeadlineTick;

        PendingAssault(final int id, final VillageFaction attacker, final BlockPos attackerCenter,
                       final VillageFaction defender, final BlockPos defenderCenter,
                       final boolean reinforce, final int commandedAmount, final long teleportDueTick) {
            this.id = id;
            this.attackerFactionId = attacker.id;
            this.attacker = attacker;
            this.attackerCenter = attackerCenter;
            this.defender = defender;
            this.defenderCenter = defenderCenter;
            this.reinforce = reinforce;
            this.commandedAmount = commandedAmount;
            this.teleportDueTick = teleportDueTick;
            this.readyDeadlineTick = teleportDueTick
                    + VRConfig.COMMON.OFFLINE_BATTLE_READY_TIMEOUT_TICKS.get();
        }
    }

    private static final Map<Integer, PendingAssault> PENDING = new LinkedHashMap<>();
    private static int nextId = 1;

    /** Sorted "factionA|factionB" key &rarr; tick of their last assault. */
    private static final Map<String, Long> LAST_ATTACK_TICK = new HashMap<>();
    /** How long two factions stay peace-locked after an assault. */
    private static final long PEACE_LOCK_TICKS = 3600L; // 3 minutes
    /** Staging margin for attackers. */
    private static final long ATTACKER_STAGING_MARGIN_TICKS = 200L; // 10 seconds
    /** Search radius around the defender centre for the attacking party when placing joined players. */
    private static final double PARTY_SEARCH = 220.0;
    /** Spread radius for a joined player's spot and escort. */
    private static final double JOIN_SPREAD = 5.0;

    private AssaultManager() {
    }

    /**
     * Launch an assault without an ordered army size.
     */
    public static void launch(final ServerLevel level,
                              final VillageFaction attacker, final BlockPos attackerCenter,
                              final VillageFaction defender, final BlockPos defenderCenter,
                              final boolean reinforce) {
        launch(level, attacker, attackerCenter, defender, defenderCenter, reinforce, 0);
    }

    /**
     * Launch an assault. If both centres are within player simulation range, the
     * attack group is spawned (after a join window if attacking players are online);
     * otherwise {@link BattleManager#startAbstractSiege} resolves the clash.
     * No-op if any argument is {@code null}.
     *
     * @param commandedAmount army size ordered for the campaign; {@code 0} if none was given.
     */
    public static void launch(final ServerLevel level,
                              final VillageFaction attacker, final BlockPos attackerCenter,
                              final VillageFaction defender, final BlockPos defenderCenter,
                              final boolean reinforce, final int commandedAmount) {
        if (level == null || attacker == null || defender == null
                || attackerCenter == null || defenderCenter == null) return;
        recordAttack(attacker.id, defender.id, level.m_46467_());
        AttackLockManager.lock(defenderCenter, attacker.id, level.m_46467_());
        // World-visible announcement.
        VillageAnnouncer.announceAttack(level, attacker.id, defender.id, defenderCenter);
        // Let the defending faction's players join the defense.
        DefenseManager.announce(level, attacker, attackerCenter,
                defender, defenderCenter, reinforce, commandedAmount);

        // Remember the attacker as a claimant of the defender's village.
        SiegeClaimants.note(SiegeClaimants.keyFor(defenderCenter), attacker.id,
                level.m_46467_());

        // Both sides loaded → join window + NPC fight. Anything else → abstract resolver.
        if (!(PlayerSimulationRange.contains(level, defenderCenter)
                && PlayerSimulationRange.contains(level, attackerCenter))) {
            BattleManager.startAbstractSiege(level, attacker, attackerCenter,
                    defender, defenderCenter, reinforce, commandedAmount);
            return;
        }
        final boolean offlineLoad = false;
        final boolean joinEnabled = VRConfig.COMMON.ATTACK_PLAYER_JOIN_ENABLED.get();
        List<ServerPlayer> joinPlayers = joinEnabled
                ? Allies.realPlayersFor(level, attacker.id) : Collections.emptyList();

        final long warmupTicks = offlineLoad
                ? VRConfig.COMMON.OFFLINE_BATTLE_WARMUP_TICKS.get() : 0L;

        // Deploy the defender's pending recruits around the centre before the fight.
        VillagePopulationLedger.materializePendingRecruits(level, defender, defenderCenter);

        // No player to offer [JOIN] → spawn the attack group now, or after the warmup.
        if (joinPlayers.isEmpty()) {
            final long noPlayerDelay = warmupTicks;
            if (noPlayerDelay <= 0L) {
                AttackGroupManager.createAttackGroup(level, attacker, attackerCenter,
                        defender, defenderCenter, reinforce, commandedAmount);
                return;
            }
            final int id = nextId++;
            PENDING.put(id, new PendingAssault(id, attacker, attackerCenter, defender,
                    defenderCenter, reinforce, commandedAmount,
                    level.m_46467_() + noPlayerDelay));
            return;
        }

        // Players exist → the delay is the larger of the join delay and the warmup.
        final long joinDelay = VRConfig.COMMON.ATTACK_JOIN_DELAY_TICKS.get();
        final long delay = Math.max(joinDelay, warmupTicks);
        final int id = nextId++;
        PendingAssault assault = new PendingAssault(id, attacker, attackerCenter, defender,
                defenderCenter, reinforce, commandedAmount, level.m_46467_() + delay);
        PENDING.put(id, assault);

        final long seconds = delay / 20L;
        final net.minecraft.network.chat.MutableComponent own = Component.m_237113_("[Village] ")
                .m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_("Your village is assaulting an enemy at ")
                        .m_130940_(ChatFormatting.YELLOW));
        final net.minecraft.network.chat.MutableComponent allied = Component.m_237113_("[Village] ")
                .m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_("Your ally ").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(nameOf(level, attacker.id))
                        .m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(" is assaulting an enemy at ")
                        .m_130940_(ChatFormatting.YELLOW));
        final net.minecraft.network.chat.MutableComponent tail = Component.m_237119_()
                .m_7220_(Component.m_237113_("[" + defenderCenter.m_123341_() + ", "
                        + defenderCenter.m_123343_() + "]").m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(". Forces deploy in " + seconds + "s. ")
                        .m_130940_(ChatFormatting.YELLOW))
                .m_7220_(buildJoinButton(id));
        for (ServerPlayer p : joinPlayers) {
            net.minecraft.network.chat.MutableComponent head = Allies.isOnlyAlly(p, attacker.id)
                    ? allied : own;
            p.m_213846_(head.m_6881_().m_7220_(tail));
        }
    }

    /** Display name of a faction for chat, via {@link Contract#factionDisplay}. */
    private static String nameOf(final ServerLevel level, final String factionId) {
        return Contract.factionDisplay(level, factionId);
    }

    // --- peace lock -------------------------------------------------------

    private static String pairKey(final String factionA, final String factionB) {
        return factionA.compareTo(factionB) <= 0
                ? factionA + "|" + factionB : factionB + "|" + factionA;
    }

    /** Record that two factions have just fought (the peace lock applies from here). */
    public static void recordAttack(final String factionA, final String factionB,
                                    final long now) {
        if (factionA == null || factionB == null) return;
        LAST_ATTACK_TICK.put(pairKey(factionA, factionB), now);
    }

    /** @return true while an assault between the two factions is pending or
     *          their {@link #PEACE_LOCK_TICKS} have not yet expired. */
    public static boolean isPeaceLocked(final String factionA, final String factionB, final long now) {
        if (factionA == null || factionB == null) return false;
        for (PendingAssault pa : PENDING.values()) {
            if ((pa.attackerFactionId.equals(factionA) && pa.defender.id.equals(factionB))
                    || (pa.attackerFactionId.equals(factionB) && pa.defender.id.equals(factionA))) {
                return true;
            }
        }
        final Long last = LAST_ATTACK_TICK.get(pairKey(factionA, factionB));
        return last != null && (now - last) < PEACE_LOCK_TICKS;
    }

    /**
     * Extended peace check: besides pending assaults and the {@link #PEACE_LOCK_TICKS}
     * cooldown, an active battle or siege contest between the two, an active field
     * campaign between them, or attackers of one still deployed near a centre of the
     * other also count as locked.
     */
    public static boolean isPeaceLocked(final ServerLevel level, final String factionA, final String factionB,
                                        final long now) {
        if (isPeaceLocked(factionA, factionB, now)) return true;
        if (isFightingEachOther(factionA, factionB)) return true;
        if (level == null) return false;
        if (FieldArmyManager.hasActiveCampaignBetween(level, factionA, factionB)) {
            return true;
        }
        // Attackers of either side still standing near the other's centres.
        return hasDeployedAttackersOn(level, factionA, factionB)
                || hasDeployedAttackersOn(level, factionB, factionA);
    }

    /** @return true if an active battle or a siege contest runs between the two factions. */
    private static boolean isFightingEachOther(final String factionA, final String factionB) {
        for (Battle battle : BattleData.ACTIVE) {
            if (battle != null && !battle.isOver()
                    && pairs(battle.attackerFactionId, battle.defenderFactionId, factionA, factionB)) {
                return true;
            }
        }
        for (SiegeWatch.Contest contest : SiegeWatch.all()) {
            if (contest != null
                    && pairs(contest.attackerFactionId, contest.defenderFactionId, factionA, factionB)) {
                return true;
            }
        }
        return false;
    }

    /** @return true if {x, y} are the same pair as {factionA, factionB}, independent of direction. */
    private static boolean pairs(final String x, final String y, final String factionA, final String factionB) {
        if (x == null || y == null) return false;
        return (x.equals(factionA) && y.equals(factionB))
                || (x.equals(factionB) && y.equals(factionA));
    }

    /** @return true if attackers of {@code attackerId} are near any centre of {@code defenderId}. */
    private static boolean hasDeployedAttackersOn(final ServerLevel level,
                                                  final String attackerId, final String defenderId) {
        List<BlockPos> centers = VillageClaimIntegration.getCentersForFaction(level, defenderId);
        if (centers == null || centers.isEmpty()) return false;
        for (BlockPos c : centers) {
            if (AttackLockManager.hasAttackersOfFactionNear(level, c, attackerId)) return true;
        }
        return false;
    }

    private static net.minecraft.network.chat.MutableComponent buildJoinButton(final int id) {
        return Component.m_237113_("[JOIN]").m_130948_(
                Style.f_131099_
                        .m_131140_(ChatFormatting.GREEN).m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/village_join_assault " + id))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("Join the assault — you and your nearby recruits will be teleported"))));
    }

    // --- joining --------------------------------------------------------

    /**
     * Handles the [JOIN] click ({@code /village_join_assault <id>}) for a pending assault.
     * <ul>
     *   <li>assault gone &rarr; notification</li>
     *   <li>clicker neither member nor ally &rarr; refused</li>
     *   <li>already joined &rarr; notification</li>
     * </ul>
     */
    public static void join(final ServerPlayer player, final int id) {
        if (player == null) return;
        PendingAssault assault = PENDING.get(id);
        if (assault == null) {
            player.m_213846_(Component.m_237113_("That assault is no longer available.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        if (!Allies.mayFightFor(player, assault.attackerFactionId)) {
            player.m_213846_(Component.m_237113_(
                    "You are neither part of the attacking faction nor allied to it.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        if (assault.joined.add(player.m_20148_())) {
            player.m_213846_(Component.m_237113_(
                    "You joined the assault. Stand by for teleport.")
                    .m_130940_(ChatFormatting.GREEN));
        } else {
            player.m_213846_(Component.m_237113_("You already joined this assault.")
                    .m_130940_(ChatFormatting.YELLOW));
        }
    }

    // --- tick -----------------------------------------------------------

    /** Purges expired assault rewards and processes pending assaults. @see #isDefenderReady */
    public static void tick(final ServerLevel level) {
        final long now = level.m_46467_();
        AssaultRewardManager.purge(now);
        if (PENDING.isEmpty()) return;
        Iterator<Map.Entry<Integer, PendingAssault>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            PendingAssault pa = it.next().getValue();
            final boolean loaded = PlayerSimulationRange.contains(level, pa.attackerCenter)
                    && PlayerSimulationRange.contains(level, pa.defenderCenter);
            if (!loaded) {
                // Unloaded → hand over to the abstract resolver; once it has started, this assault is done.
                if (BattleManager.startAbstractSiege(level, pa.attacker, pa.attackerCenter,
                        pa.defender, pa.defenderCenter, pa.reinforce, pa.commandedAmount) != null) {
                    it.remove();
                    continue;
                }
            }
            if (now < pa.teleportDueTick) continue;
            if (!isDefenderReady(level, pa, now)) continue;
            resolve(level, pa);
            it.remove();
        }
    }

    /**
     * The defender is ready if the ready timeout is disabled, its deadline has passed,
     * or the number of loaded recruits at the defender centre did not change between
     * two checks. Entities at the centre must be loaded for the count to be taken.
     */
    private static boolean isDefenderReady(final ServerLevel level, final PendingAssault pa,
                                           final long now) {
        if (VRConfig.COMMON.OFFLINE_BATTLE_READY_TIMEOUT_TICKS.get() <= 0) return true;
        if (now >= pa.readyDeadlineTick) return true;
        if (!level.m_143340_(pa.defenderCenter)) return false;
        VillagePopulationLedger.materializePendingRecruits(level, pa.defender, pa.defenderCenter);
        int loaded = VRQueries.countLoadedRecruitsAtCenter(level, pa.defender.id,
                pa.defenderCenter);
        boolean stable = loaded == pa.lastLoadedDefenders;
        pa.lastLoadedDefenders = loaded;
        return stable;
    }

    private static void resolve(final ServerLevel level, final PendingAssault pa) {
        AttackGroupManager.createAttackGroup(level, pa.attacker, pa.attackerCenter,
                pa.defender, pa.defenderCenter, pa.reinforce, pa.commandedAmount);

        // Register the joined players for assault rewards, with the initial defender count.
        final int initialDefenders = VRQueries.countRecruitsAtCenter(level, pa.defender.id,
                pa.defenderCenter);
        com.example.villagerecruits.diplomacy.AssaultRewardManager.register(
                pa.defenderCenter, pa.attackerFactionId, pa.joined, initialDefenders,
                level.m_46467_());

        // Teleport the joined players together with their nearby recruits, each on its own spot.
        final int escort = VRConfig.COMMON.ATTACK_JOIN_RECRUIT_RADIUS.get();
        int i = 0;
        final int n = Math.max(1, pa.joined.size());
        for (UUID uuid : pa.joined) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(uuid);
            if (player == null || player.m_9236_() != level
                    || !Allies.mayFightFor(player, pa.attackerFactionId)) {
                continue;
            }
            BlockPos spot = joinSpot(level, pa, i, n);
            i += 1;
            int carried = EscortTeleport.teleportWithEscort(level, player, spot, escort, JOIN_SPREAD);
            if (carried < 0) {
                continue;
            }
            player.m_213846_(Component.m_237113_(
                    "To battle! You have been deployed to the assault.")
                    .m_130940_(ChatFormatting.GOLD));
        }
    }

    /**
     * The meeting point of a joining attacker: the average position of the living
     * attacking recruits of the faction around the defender centre, so the teleport
     * brings the player to the own party.
     *
     * <p>Multiple players are spread on spokes around that point.</p>
     */
    private static BlockPos joinSpot(final ServerLevel level, final PendingAssault pa,
                                     final int index, final int total) {
        double sx = 0, sy = 0, sz = 0;
        int n = 0;
        List<AbstractRecruitEntity> around = level.m_6443_(AbstractRecruitEntity.class,
                new AABB(pa.defenderCenter).m_82400_(PARTY_SEARCH),
                r -> r.m_6084_() && r.getPersistentData().m_128471_("VR_Attacker")
                && isOfFaction(r, pa.attackerFactionId));
        for (AbstractRecruitEntity r : around) {
            sx += r.m_20185_();
            sy += r.m_20186_();
            sz += r.m_20189_();
            n += 1;
        }
        if (n == 0) {
            return safeSpotNear(level, pa.defenderCenter, index, total); // fallback: a spot around the defender centre
        }
        BlockPos party = BlockPos.m_274561_(sx / n, sy / n, sz / n);
        // A single player gets a random direction, several players evenly spaced spokes.
        double angle = total <= 1
                ? level.f_46441_.m_188500_() * Math.PI * 2.0
                : (Math.PI * 2.0 * index) / total;
        BlockPos spot = VRSpawn.deploySpotAround(level, party, JOIN_SPREAD, angle);
        return spot != null ? spot : party;
    }

    /** @return true if the recruit's team name equals the faction id. */
    private static boolean isOfFaction(final AbstractRecruitEntity recruit, final String factionId) {
        Team team = recruit.m_5647_();
        return team != null && team.m_5758_().equals(factionId);
    }

    /** Fallback: spread the players on spokes at a fixed distance around the centre. */
    private static BlockPos safeSpotNear(final ServerLevel level, final BlockPos center,
                                         final int index, final int total) {
        final double baseRadius = 100.0;
        double angle = total <= 1
                ? level.f_46441_.m_188500_() * Math.PI * 2.0
                : (Math.PI * 2.0 * index) / total;
        return VRSpawn.deploySpotAround(level, center, baseRadius, angle);
    }
}
