package com.example.villagerecruits.battles;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.Contract;
import com.example.villagerecruits.diplomacy.Allies;
import com.example.villagerecruits.economy.VillagePopulationLedger;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.entities.ai.PlayerHostilityTracker;
import com.example.villagerecruits.events.AttackGoalEvents;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.fog.FogManager;
import com.example.villagerecruits.npcgroups.VillageRecallManager;
import com.example.villagerecruits.util.RecruitCombatActivity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Siege manager.
 *
 * <p>Surveys held villages that a player is near, opens a siege when hostile
 * combatants are fighting inside the defence radius, recalls defenders while
 * the garrison is thin, and closes the siege once it has been quiet for a few
 * passes or has not been surveyed for too long. Participants, their allies and
 * factions at war with either side see a boss bar with both sides' strength.</p>
 */
public final class SiegeWatch {

    /** How often the survey runs. */
    public static final int INTERVAL_TICKS = 40;

    /** Consecutive quiet passes before the contest closes. */
    private static final int END_GRACE_PASSES = 3;

    /** "Recently fought" window when counting defenders. */
    private static final int COMBAT_MEMORY_TICKS = 200;

    private SiegeWatch() {}

    /** One live siege. */
    public static final class Contest {
        public final long centerKey;
        /** Centre of the besieged village. */
        public final BlockPos center;
        /** The power holding the land. */
        public final String defenderFactionId;
        /** The strongest investing force. Can change mid-fight. */
        public String attackerFactionId;

        /** Defenders physically in range plus the garrison still owed, last pass. */
        public int defendersAlive;
        /** Attackers of the strongest faction and its allies, last pass. */
        public int attackersAlive;

        int quietPasses;
        /** Game time of the last pass that actually surveyed the village. */
        long lastSurveyed;

        Contest(long centerKey, BlockPos center, String defenderFactionId, long now) {
            this.centerKey = centerKey;
            this.center = center;
            this.defenderFactionId = defenderFactionId;
            this.lastSurveyed = now;
        }

        /** Stable per-village key. */
        public String fightKey() {
            return "village:" + centerKey;
        }

        /** Is this faction fighting here, for either side? */
        public boolean involves(String factionId) {
            if (factionId == null || factionId.isEmpty()) return false;
            return factionId.equals(defenderFactionId) || factionId.equals(attackerFactionId);
        }

        /** Holding the village, investing it, or allied with either side. */
        public boolean involvesOrAllied(String factionId) {
            if (factionId == null || factionId.isEmpty()) return false;
            return Allies.isSelfOrAlly(factionId, defenderFactionId)
                    || Allies.isSelfOrAlly(factionId, attackerFactionId);
        }

        /** At war with either side of it. */
        public boolean isMyWar(String factionId) {
            if (factionId == null || factionId.isEmpty()) return false;
            return FactionTargeting.atWar(factionId, defenderFactionId)
                    || FactionTargeting.atWar(factionId, attackerFactionId);
        }

        /** The other belligerent, for a faction that is part of the siege. */
        public String opposite(String factionId) {
            if (factionId == null) return null;
            if (factionId.equals(defenderFactionId)) return attackerFactionId;
            if (factionId.equals(attackerFactionId)) return defenderFactionId;
            return null;
        }
    }

    private static final Map<Long, Contest> CONTESTS = new HashMap<>();
    private static final Map<Long, ServerBossEvent> BARS = new HashMap<>();

    /** Squared horizontal distance within which an attack order's target counts as this village. */
    private static final double ATTACK_TARGET_MATCH_SQ = 48.0 * 48.0;

    // ------------------------------------------------------------------
    // Queries
    // ------------------------------------------------------------------

    /** The active siege on this village centre, or {@code null}. */
    public static Contest contestAt(BlockPos where) {
        if (where == null) return null;
        return CONTESTS.get(VillageFaction.centerKey(where));
    }

    /**
     * The nearest active siege whose centre lies within the garrison defence
     * radius of this entity, or {@code null}.
     */
    public static Contest contestAround(net.minecraft.world.entity.LivingEntity who) {
        if (who == null || CONTESTS.isEmpty()) return null;

        double defenceRadius = VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get();
        double best = defenceRadius * defenceRadius;
        Contest nearest = null;
        for (Contest c : CONTESTS.values()) {
            double dSq = c.center.m_123331_(who.m_20183_());
            if (dSq <= best) {
                best = dSq;
                nearest = c;
            }
        }
        return nearest;
    }

    /** Every active siege. Not a defensive copy: treat as read-only. */
    public static Collection<Contest> all() {
        return CONTESTS.values();
    }

    /**
     * Announce a reinforcement wave landing at {@code center}.
     *
     * <p>Only villages under siege announce anything. The message goes to
     * players involved in or allied with the siege, and to anyone within the
     * announce radius.</p>
     */
    public static void announceReinforcement(ServerLevel level, BlockPos center, String factionId, int men) {
        if (level == null || center == null || factionId == null || men <= 0) return;
        Contest c = contestAt(center);
        if (c == null) return; // not under siege

        String name = Contract.factionDisplay(level, factionId);
        Component line = Component.m_237113_("[Siege] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(name + " has reinforced the defence with " + men + " troops.")
                        .m_130940_(ChatFormatting.YELLOW));

        double range = VRConfig.COMMON.BATTLE_ANNOUNCE_RADIUS.get();
        double rangeSq = range * range;
        for (ServerPlayer p : level.m_6907_()) {
            boolean interested = false;
            if (p.m_5647_() != null) {
                String side = p.m_5647_().m_5758_();
                interested = c.involvesOrAllied(side);
            }
            if (interested || p.m_20183_().m_123331_(center) <= rangeSq) p.m_213846_(line);
        }
    }

    /** Tell nearby players how a besieged village centre can be destroyed or conquered. */
    private static void announceCenterDestructionRule(ServerLevel level, BlockPos center) {
        if (level == null || center == null) return;
        Component line = Component.m_237113_("[Siege] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_("After the defenders are gone, fully mine the village centre 10 times to destroy it. If you belong to a faction, you can continue the siege and conquer the village instead.")
                        .m_130940_(ChatFormatting.YELLOW));

        double range = VRConfig.COMMON.BATTLE_ANNOUNCE_RADIUS.get();
        double rangeSq = range * range;
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_20183_().m_123331_(center) <= rangeSq) p.m_213846_(line);
        }
    }

    // ------------------------------------------------------------------
    // The survey
    // ------------------------------------------------------------------

    /** Walk every held village and advance / open / close its siege. */
    public static void tick(ServerLevel level) {
        if (level == null) return;

        List<ServerPlayer> online = level.m_7654_().m_6846_().m_11314_();
        if (online.isEmpty()) {
            clearBars();
            return;
        }

        double watchRange = VRConfig.COMMON.BATTLE_BOSS_BAR_RANGE.get();
        double watchRangeSq = watchRange * watchRange;
        double radius = VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get();

        // Only villages someone is actually there to see.
        Set<Long> surveyed = new HashSet<>();
        for (Map.Entry<BlockPos, String> e : FogManager.allCenters(level).entrySet()) {
            BlockPos center = e.getKey();
            String owner = e.getValue();
            if (owner == null || owner.isEmpty()) continue;
            if (!anyPlayerNear(online, level, center, watchRangeSq)) continue;

            long key = VillageFaction.centerKey(center);
            surveyed.add(key);
            survey(level, center, key, owner, radius);
        }

        expireResolved(level, surveyed);
        syncBars(level, online);
    }

    private static boolean anyPlayerNear(List<ServerPlayer> players, ServerLevel level, BlockPos center, double rangeSq) {
        for (ServerPlayer p : players) {
            if (p.m_9236_() != level || p.m_5833_()) continue;
            if (p.m_20183_().m_123331_(center) <= rangeSq) return true;
        }
        return false;
    }

    /** Count who stands at this village centre and open, extend or cool a siege. */
    private static void survey(ServerLevel level, BlockPos center, long key, String owner, double radius) {
        long now = level.m_46467_();
        AABB box = new AABB(center).m_82400_(radius);

        int defenders = 0;
        List<AbstractRecruitEntity> defenderBodies = new ArrayList<>();
        boolean combatInsideVillage = false;
        Map<String, Integer> attackers = new HashMap<>();

        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, SiegeWatch::isPossibleCombatant)) {
            if (e.getPersistentData().m_128471_("VR_Battle")) continue; // tagged for a field battle

            String faction = FactionTargeting.factionOf(e);
            if (faction == null || faction.isEmpty()) continue;

            if (faction.equals(owner)) {
                if (isCombatUnit(e)) {
                    defenders++;
                    if (e instanceof AbstractRecruitEntity r) defenderBodies.add(r);
                }
                // Any defender in recent combat marks the village as being fought over.
                if (recentlyFought(e, now)) combatInsideVillage = true;
                continue;
            }

            // Anyone whose attack order points at this village counts as part of a
            // besieging force, even if his faction is allied with the owner.
            boolean deployed = deployedAgainst(e, center);
            // A deployed recruit whose faction is no longer at war with the owner
            // drops his attack order and is not counted.
            if (deployed && standDown(e, faction, owner)) continue;
            // Deployed men and players hostile to the owner are not protected by an alliance.
            boolean turncoat = deployed || (e instanceof Player pl && hostileTo(level, owner, pl, now));

            if (!turncoat && FactionTargeting.allied(owner, faction)) {
                // Allies in the village help the defence.
                if (isCombatUnit(e)) {
                    defenders++;
                    if (e instanceof AbstractRecruitEntity r) defenderBodies.add(r);
                }
                if (recentlyFought(e, now)) combatInsideVillage = true;
                continue;
            }
            if (!turncoat && !FactionTargeting.atWar(owner, faction)) continue;

            if (isCombatUnit(e)) {
                attackers.merge(faction, 1, Integer::sum);
                // A deployed man at war with the owner is fighting for the village now,
                // whether or not he has been in combat yet.
                if ((deployed && FactionTargeting.atWar(owner, faction)) || recentlyFought(e, now)) {
                    combatInsideVillage = true;
                }
            }
        }

        Contest c = CONTESTS.get(key);

        if (!attackers.isEmpty() && combatInsideVillage) {
            String attacker = strongest(attackers);
            boolean newContest = c == null || !owner.equals(c.defenderFactionId);

            if (newContest) {
                // A different power holds the village: a takeover, not the same siege.
                if (c != null) settle(level, c, c.attackerFactionId);
                c = new Contest(key, center, owner, now);
                CONTESTS.put(key, c);
                VillageRecallManager.recallIdleToCenter(level, owner, center, COMBAT_MEMORY_TICKS);
                announceCenterDestructionRule(level, center);
            }

            c.lastSurveyed = now;
            c.attackerFactionId = attacker;
            int paper = flushPaperGarrison(level, owner, center);
            int belowFloor = VRConfig.COMMON.SIEGE_RECALL_STRAGGLERS_BELOW.get();
            if (defenders + paper <= belowFloor) {
                VillageRecallManager.recallStragglers(
                        level,
                        center,
                        defenderBodies,
                        belowFloor,
                        VRConfig.COMMON.SIEGE_RECALL_STRAGGLER_DISTANCE.get(),
                        now,
                        COMBAT_MEMORY_TICKS);
            }
            c.defendersAlive = defenders + paper;
            c.attackersAlive = strengthOf(attacker, attackers);
            c.quietPasses = 0;
            return;
        }

        // Nothing hostile, or no real fighting: the contest, if any, is cooling.
        if (c != null) {
            c.quietPasses++;
            c.lastSurveyed = now;
        }
    }

    /**
     * Stand a deployed recruit down when his faction is no longer at war with
     * the owner: clears his attack order, attack goals and target.
     *
     * @return {@code true} if he was stood down and should not be counted
     */
    private static boolean standDown(LivingEntity e, String faction, String owner) {
        if (!(e instanceof AbstractRecruitEntity r)) return false;
        // A declared enemy of the owner stays an attacker.
        if (FactionTargeting.atWar(owner, faction)) return false;

        CompoundTag pd = r.getPersistentData();
        pd.m_128473_("VR_Attacker");
        pd.m_128473_("VR_AttackCX");
        pd.m_128473_("VR_AttackCY");
        pd.m_128473_("VR_AttackCZ");
        AttackGoalEvents.removeAttackerGoals(r);
        r.m_6710_(null);

        if (VillageFactionManager.DEBUG) {
            System.out.println("[VR SIEGE] " + r.m_6302_()
                    + " stood down: " + faction + " is not at war with " + owner + " any more");
        }
        return true;
    }

    /** Does this entity carry an attack order whose target is this village centre? */
    private static boolean deployedAgainst(LivingEntity e, BlockPos center) {
        CompoundTag pd = e.getPersistentData();
        if (!pd.m_128471_("VR_Attacker")) return false;
        if (!pd.m_128441_("VR_AttackCX")) return false;

        double dx = pd.m_128451_("VR_AttackCX") - center.m_123341_();
        double dz = pd.m_128451_("VR_AttackCZ") - center.m_123343_();
        return (dx * dx + dz * dz) <= ATTACK_TARGET_MATCH_SQ;
    }

    /** Living recruits and players that are neither creative nor spectating. */
    private static boolean isPossibleCombatant(LivingEntity e) {
        if (e == null || !e.m_6084_() || e.m_213877_()) return false;
        if (e instanceof Player p) return !p.m_7500_() && !p.m_5833_();
        return e instanceof AbstractRecruitEntity;
    }

    /**
     * Materialise the pending garrison for a village that is under attack.
     *
     * @return how many are still <b>owed</b> once this is done
     */
    private static int flushPaperGarrison(ServerLevel level, String owner, BlockPos center) {
        VillageFaction faction = VillageFactionManager.getFaction(owner);
        if (faction == null) return 0;

        int owed = faction.getPendingRecruitTotal(center);
        if (owed <= 0) return 0;

        VillagePopulationLedger.materializePendingRecruits(level, faction, center);
        return faction.getPendingRecruitTotal(center);
    }

    /** Workers do not count; other recruits and players do. */
    private static boolean isCombatUnit(LivingEntity e) {
        if (e instanceof Player) return true;
        return e instanceof AbstractRecruitEntity && !(e instanceof AbstractWorkerEntity);
    }

    /** Has this recruit been in a fight lately? */
    private static boolean recentlyFought(LivingEntity e, long now) {
        return e instanceof AbstractRecruitEntity r
                && RecruitCombatActivity.recentCombat(r, now, COMBAT_MEMORY_TICKS);
    }

    /**
     * Combined count of the attacker's faction and its allies.
     *
     * <p>{@code hostiles} is keyed by faction.</p>
     */
    private static int strengthOf(String attacker, Map<String, Integer> hostiles) {
        if (attacker == null) return 0;
        int total = 0;
        for (Map.Entry<String, Integer> e : hostiles.entrySet()) {
            if (attacker.equals(e.getKey()) || Allies.isAllied(attacker, e.getKey())) {
                total += e.getValue();
            }
        }
        return total;
    }

    /** Has this player put themselves against this settlement's people? */
    private static boolean hostileTo(ServerLevel level, String owner, Player p, long now) {
        if (owner == null || p == null || p.m_7500_() || p.m_5833_()) return false;
        return PlayerHostilityTracker.isHostile(owner, p.m_20148_(), now);
    }

    private static String strongest(Map<String, Integer> hostiles) {
        String best = null;
        int bestN = -1;
        for (Map.Entry<String, Integer> e : hostiles.entrySet()) {
            if (e.getValue() > bestN) {
                bestN = e.getValue();
                best = e.getKey();
            }
        }
        return best;
    }

    /** Close any contest that has been quiet long enough or has not been surveyed for too long. */
    private static void expireResolved(ServerLevel level, Set<Long> surveyedThisPass) {
        long now = level.m_46467_();
        long abandonAfter = VRConfig.COMMON.SIDE_COMMITMENT_TIMEOUT_TICKS.get();
        var it = CONTESTS.entrySet().iterator();
        while (it.hasNext()) {
            Contest c = it.next().getValue();

            boolean quietEnough = surveyedThisPass.contains(c.centerKey) && c.quietPasses >= END_GRACE_PASSES;
            boolean abandoned = now < c.lastSurveyed || (now - c.lastSurveyed) > abandonAfter;
            if (!quietEnough && !abandoned) continue;

            it.remove();
            removeBar(c.centerKey);
            settle(level, c, abandoned ? null : winnerOf(level, c));
        }
    }

    /** The attacker if the village changed owner, otherwise the defender. */
    private static String winnerOf(ServerLevel level, Contest c) {
        String ownerNow = VillageClaimIntegration.getAllCentersWithFactions(level).get(c.center);
        if (ownerNow != null && !ownerNow.equals(c.defenderFactionId)) return c.attackerFactionId;
        return c.defenderFactionId;
    }

    private static void settle(ServerLevel level, Contest c, String winner) {
        SideCommitment.settle(level, c.fightKey(), winner, c.center);
    }

    // ------------------------------------------------------------------
    // Boss bars
    // ------------------------------------------------------------------

    private static void syncBars(ServerLevel level, List<ServerPlayer> online) {
        if (!VRConfig.COMMON.SIEGE_BOSS_BAR.get()) {
            clearBars();
            return;
        }

        double range = VRConfig.COMMON.BATTLE_BOSS_BAR_RANGE.get();
        double rangeSq = range * range;

        for (Contest c : CONTESTS.values()) {
            int att = Math.max(0, c.attackersAlive);
            int def = Math.max(0, c.defendersAlive);
            int total = att + def;
            if (total <= 0) {
                removeBar(c.centerKey);
                continue;
            }

            ServerBossEvent bar = BARS.computeIfAbsent(c.centerKey, k -> {
                ServerBossEvent b = new ServerBossEvent(
                        Component.m_237119_(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
                // No screen darkening, boss music or world fog.
                b.m_7003_(false);
                b.m_7005_(false);
                b.m_7006_(false);
                return b;
            });

            bar.m_6456_(title(level, c, att, def));
            bar.m_142711_((float) att / (float) total);
            syncAudience(level, online, bar, c, rangeSq);
        }
    }

    private static Component title(ServerLevel level, Contest c, int att, int def) {
        return Component.m_237113_("Siege — ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(name(level, c.attackerFactionId))
                .m_7220_(Component.m_237113_(" " + att).m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("  vs  ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(def + " ").m_130940_(ChatFormatting.WHITE))
                .m_7220_(name(level, c.defenderFactionId));
    }

    private static Component name(ServerLevel level, String factionId) {
        if (factionId == null || factionId.isEmpty()) return Component.m_237113_("?");
        return VillageAnnouncer.factionDisplayName(level, factionId).m_6881_().m_130940_(ChatFormatting.WHITE);
    }

    private static void syncAudience(ServerLevel level, List<ServerPlayer> online,
                                     ServerBossEvent bar, Contest c, double rangeSq) {
        for (ServerPlayer p : online) {
            boolean wants =
                    !p.m_5833_()
                            && p.m_9236_() == level
                            && level.m_46472_().equals(Level.f_46428_)
                            && p.m_20183_().m_123331_(c.center) <= rangeSq
                            && (c.involvesOrAllied(FactionTargeting.factionOf(p))
                                    || c.isMyWar(FactionTargeting.factionOf(p))
                                    || SideCommitment.committedTo(p.m_20148_(), c.fightKey()) != null);
            if (wants) bar.m_6543_(p);
            else bar.m_6539_(p);
        }
    }

    private static void removeBar(long key) {
        ServerBossEvent bar = BARS.remove(key);
        if (bar != null) {
            bar.m_7706_();
            bar.m_8321_(false);
        }
    }

    private static void clearBars() {
        var it = BARS.values().iterator();
        while (it.hasNext()) {
            ServerBossEvent bar = it.next();
            bar.m_7706_();
            bar.m_8321_(false);
            it.remove();
        }
    }

    public static void reset() {
        clearBars();
        CONTESTS.clear();
    }

    /** Human-readable snapshot of the active sieges. */
    public static List<String> describe() {
        List<String> out = new ArrayList<>();
        for (Contest c : CONTESTS.values()) {
            out.add(c.defenderFactionId + " (" + c.defendersAlive + ") besieged by "
                    + c.attackerFactionId + " (" + c.attackersAlive + ") at "
                    + c.center.m_123341_() + "," + c.center.m_123343_()
                    + (c.quietPasses > 0 ? " [quiet " + c.quietPasses + "]" : ""));
        }
        return out;
    }
}
