package com.example.villagerecruits.entities.ai;

import com.example.villagerecruits.battles.SideCommitment;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.FactionReputation;
import com.example.villagerecruits.convoy.ConvoyRaids;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.special.PlayerStance;
import com.example.villagerecruits.special.SpecialFactionManager;
import com.example.villagerecruits.special.SpecialFactionType;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Team;

/** Faction-aware hostility rules deciding whom village recruits fight. */
public final class FactionTargeting {
    private FactionTargeting() {}

    private static final int WORKER_GRUDGE_TICKS = 100; // a worker is fought only if it hit the recruit within this many ticks

    /** The scoreboard-team (= faction id) an entity is on, or {@code null}. */
    public static String factionOf(LivingEntity e) {
        if (e == null) return null;
        Team t = e.m_5647_();
        return t == null ? null : t.m_5758_();
    }

    /** True when either faction marks the other as ENEMY. */
    public static boolean atWar(String a, String b) {
        if (a == null || b == null || a.equals(b)) return false;
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) return false;
        return diplo.getRelation(a, b) == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY
                || diplo.getRelation(b, a) == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY;
    }

    /** The player stance of the faction's special type, or NEUTRAL when it has none. */
    private static PlayerStance playerStanceOf(String factionId) {
        SpecialFactionType t = SpecialFactionManager
                .typeOf(VillageFactionManager.getFaction(factionId));
        return t == null ? PlayerStance.NEUTRAL : t.playerStance();
    }

    public static boolean allied(String a, String b) {
        if (a == null || b == null) return false;
        if (a.equals(b)) return true;
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) return false;
        return diplo.getRelation(a, b) == RecruitsDiplomacyManager.DiplomacyStatus.ALLY
                || diplo.getRelation(b, a) == RecruitsDiplomacyManager.DiplomacyStatus.ALLY;
    }

    public static boolean areAllied(LivingEntity a, LivingEntity b) {
        if (a == null || b == null || a == b) return false;
        if (allied(factionOf(a), factionOf(b))) return true;
        return ownerFriendly(a, b) || ownerFriendly(b, a);
    }

    /** The owner UUID of a recruit, or {@code null} when it is unowned or owned by the {@code FAKE_OWNER} sentinel. */
    public static java.util.UUID realOwnerOf(LivingEntity e) {
        if (e instanceof AbstractRecruitEntity r) {
            java.util.UUID o = r.getOwnerUUID();
            return (o == null || o.equals(VillageFactionManager.FAKE_OWNER)) ? null : o;
        }
        return null;
    }

    /** Owned recruits use their own targeting conditions; unowned ones use {@link #isEnemy}. */
    public static boolean isCombatTarget(AbstractRecruitEntity recruit, LivingEntity target) {
        if (recruit == null || target == null || !target.m_6084_() || target.m_213877_()) return false;
        if (realOwnerOf(recruit) != null) return recruit.m_6779_(target);
        return isEnemy(recruit, target);
    }

    /** True if {@code b} is {@code a}'s owner or a recruit with the same owner. Never matches the {@code FAKE_OWNER}
     *  sentinel. */
    private static boolean ownerFriendly(LivingEntity a, LivingEntity b) {
        if (!(a instanceof AbstractRecruitEntity r)) return false;
        java.util.UUID owner = r.getOwnerUUID();
        if (owner == null || owner.equals(VillageFactionManager.FAKE_OWNER)) return false; // no real owner
        if (b instanceof Player p) return owner.equals(p.m_20148_());
        if (b instanceof AbstractRecruitEntity rb) {
            java.util.UUID bo = rb.getOwnerUUID();
            return bo != null && owner.equals(bo);
        }
        return false;
    }

    /** Should {@code source} actively attack {@code target}? */
    public static boolean isEnemy(AbstractRecruitEntity source, LivingEntity target) {
        if (source == null || target == null || target == source || !target.m_6084_()) return false;
        // Villagers are protected when configured.
        if (target instanceof Villager && VRConfig.COMMON.PROTECT_VILLAGERS.get()) return false;
        // Workers are only fought if they recently struck us first.
        if (target instanceof AbstractWorkerEntity && VRConfig.COMMON.WORKERS_ONLY_IF_ATTACKED.get()) {
            LivingEntity struckBy = source.m_21188_();
            boolean heHitUs = struckBy == target && (source.f_19797_ - source.m_21213_()) <= WORKER_GRUDGE_TICKS;
            if (!heHitUs) return false;
        }
        // Bandits never fight each other.
        boolean sourceBandit = ConvoyRaids.isBandit(source), targetBandit = ConvoyRaids.isBandit(target);
        if (sourceBandit && targetBandit) return false;
        // A bandit on either side means a fight.
        if (sourceBandit || targetBandit) return true;

        String myFaction = factionOf(source);
        if (myFaction == null || myFaction.isEmpty()) return false;
        // Members of the same team never fight each other.
        try {
            if (source.m_5647_() != null && source.m_5647_() == target.m_5647_()) return false;
        } catch (Throwable ignored) { /* team comparison is best-effort */ }

        String theirFaction = factionOf(target);
        // A player: decide by their standing with our faction.
        if (target instanceof Player player) {
            if (player.m_7500_() || player.m_5833_()) return false;
            UUID pid = player.m_20148_();
            // Side commitments take precedence.
            if (SideCommitment.isFriendlyTo(pid, myFaction)) return false;
            if (SideCommitment.isFightingAgainst(pid, myFaction)) return true;
            // A HOSTILE-stance faction fights any player outside its allied set.
            PlayerStance myStance = playerStanceOf(myFaction);
            if (myStance == PlayerStance.HOSTILE && !allied(myFaction, theirFaction)) return true;
            // Barred players are fought unless their faction is allied with ours.
            if (FactionReputation.isBarred(pid, myFaction) && !allied(myFaction, theirFaction)) return true;
            // A player on a faction at war with ours.
            if (theirFaction != null && !theirFaction.isEmpty() && atWar(myFaction, theirFaction)) return true;
            // A FRIENDLY-stance faction otherwise stands down.
            if (myStance == PlayerStance.FRIENDLY) return false;
            // Otherwise only a player with a live grudge against this faction is fought.
            return PlayerHostilityTracker.isHostile(myFaction, pid, source.m_9236_().m_46467_());
        }
        // A factioned non-player is fought only when its faction is at war with ours.
        if (theirFaction != null && !theirFaction.isEmpty()) return atWar(myFaction, theirFaction);

        // An un-factioned recruit.
        if (target instanceof AbstractRecruitEntity) {
            // HOSTILE-stance factions fight it outright.
            if (playerStanceOf(myFaction) == PlayerStance.HOSTILE) return true;
            // Unowned recruits are spared; an owned one is judged by its owner's standing.
            java.util.UUID owner = realOwnerOf(target);
            if (owner == null) return false;
            if (SideCommitment.isFriendlyTo(owner, myFaction)) return false;
            if (SideCommitment.isFightingAgainst(owner, myFaction)) return true;
            if (FactionReputation.isBarred(owner, myFaction)) return true;
            return PlayerHostilityTracker.isHostile(myFaction, owner, source.m_9236_().m_46467_());
        }
        // Other un-factioned mobs: anything outside the friendly categories is fought.
        try {
            if (target.m_6095_().m_20674_().m_21609_()) return false; // don't fight cattle/villagers/etc.
            // Neutral mobs count only once provoked.
            if (target instanceof NeutralMob) return neutralProvoked(source, target);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** True once a neutral mob has struck us, targets a recruit, or was last hurt by a recruit. */
    private static boolean neutralProvoked(AbstractRecruitEntity source, LivingEntity neutral) {
        if (source.m_21188_() == neutral) return true; // it struck us directly
        // It is targeting a recruit.
        if (neutral instanceof Mob m && m.m_5448_() instanceof AbstractRecruitEntity) return true;
        // It was last hurt by a recruit.
        return neutral.m_21188_() instanceof AbstractRecruitEntity;
    }
}
