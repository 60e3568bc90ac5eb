package com.example.villagerecruits.music;

import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleData;
import com.example.villagerecruits.battles.SideCommitment;
import com.example.villagerecruits.battles.SiegeWatch;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.entities.ai.PlayerHostilityTracker;
import com.example.villagerecruits.fog.FogManager;
import com.example.villagerecruits.network.S2CMusicState;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Picks each online player's background music and tells the client when it changes.
 *
 * <p>A fight outranks village music. Village music plays only while the player is near an
 * owned village that is not contested and whose owner is not at war with the player.</p>
 *
 * <p>A player counts as being in a fight through any of three doors:</p>
 *
 * <ul>
 *   <li><b>Open war</b> - an active Battle whose attacker or defender is allied with or at war
 *       with the player's faction, within the battle music range.</li>
 *   <li><b>Siege contest</b> - a contest tied to the player's faction the same way, or one the
 *       player has committed to a side of, within the battle music range.</li>
 *   <li><b>Retaliation</b> - a non-worker recruit of a village that is hostile to the player
 *       is within the retaliation radius.</li>
 * </ul>
 */
public final class MusicDirector {
    private MusicDirector() {}

    /** How often the whole player list is reconciled. */
    public static final int INTERVAL_TICKS = 20;

    /** The last state sent to each player. Unchanged state sends nothing. */
    private static final Map<UUID, MusicKind> STATE = new HashMap<>();

    /** Reconciles the music of every online player. */
    public static void tick(ServerLevel overworld) {
        if (overworld == null || overworld.m_7654_() == null) return;

        Map<BlockPos, String> villages = null; // only worth computing if someone needs it

        MusicKind village = isNight(overworld) ? MusicKind.VILLAGE_NIGHT : MusicKind.VILLAGE;

        for (ServerPlayer p : overworld.m_7654_().m_6846_().m_11314_()) {
            MusicKind wanted = null;

            if (playable(p)) {
                String faith = FactionTargeting.factionOf(p);
                if (VRConfig.COMMON.BATTLE_MUSIC.get() && inFight(overworld, p, faith)) {
                    wanted = MusicKind.BATTLE;
                } else if (VRConfig.COMMON.VILLAGE_MUSIC.get()) {
                    if (villages == null) villages = FogManager.allCenters(overworld);
                    if (inPeacefulVillage(p, faith, villages)) wanted = village;
                }
            }

            MusicKind was = STATE.get(p.m_20148_());
            if (wanted == was) continue;

            if (wanted == null) {
                STATE.remove(p.m_20148_());
            } else {
                STATE.put(p.m_20148_(), wanted);
            }
            S2CMusicState.send(p, wanted);
        }

        // Forget players who are no longer online.
        STATE.keySet().removeIf(id -> overworld.m_7654_().m_6846_().m_11259_(id) == null);
    }

    private static boolean playable(ServerPlayer p) {
        if (p == null || p.m_5833_()) return false;
        // Music plays only in the overworld.
        return p.m_9236_() != null && p.m_9236_().m_46472_().equals(Level.f_46428_);
    }

    /** True when the player is within range of a fight they are part of, or under retaliation. */
    private static boolean inFight(ServerLevel level, ServerPlayer p, String faith) {
        int range = VRConfig.COMMON.BATTLE_MUSIC_RANGE.get();
        double rangeSq = range <= 0 ? -1 : (double) range * range;

        // 1) An open war the player's faction is tied to.
        if (faith != null && !faith.isEmpty()) {
            for (Battle b : BattleData.ACTIVE) {
                if (b == null || b.isOver()) continue;
                boolean mine = relatedToEitherSide(faith, b.attackerFactionId, b.defenderFactionId);
                if (!mine) continue;
                if (within(p, b.site, rangeSq)) return true;
            }
        }

        // 2) A siege contest the player's faction is tied to, or that the player committed to.
        for (SiegeWatch.Contest c : SiegeWatch.all()) {
            if (c == null) continue;
            boolean mine = relatedToEitherSide(faith, c.attackerFactionId, c.defenderFactionId)
                    || SideCommitment.committedTo(p.m_20148_(), c.fightKey()) != null;
            if (!mine) continue;
            if (within(p, c.center, rangeSq)) return true;
        }

        // 3) Retaliation: a recruit of a village hostile to the player is near.
        return underRetaliation(level, p);
    }

    /** True when the faction is allied with or at war with either side. */
    private static boolean relatedToEitherSide(String faith, String attacker, String defender) {
        if (faith == null || faith.isEmpty()) return false;
        return FactionTargeting.allied(faith, attacker)
            || FactionTargeting.allied(faith, defender)
            || FactionTargeting.atWar(faith, attacker)
            || FactionTargeting.atWar(faith, defender);
    }

    /**
     * True when a nearby non-worker recruit belongs to a village that is hostile to this player.
     *
     * The hostility check runs first, so the entity query is skipped for players nobody is
     * hostile to.
     */
    private static boolean underRetaliation(ServerLevel level, ServerPlayer p) {
        int radius = VRConfig.COMMON.RETALIATION_MUSIC_RADIUS.get();
        if (radius <= 0) return false;

        long now = level.m_46467_();
        if (!PlayerHostilityTracker.isHostileToAnyone(p.m_20148_(), now)) return false;

        AABB box = p.m_20191_().m_82400_(radius);
        List<AbstractRecruitEntity> near = level.m_6443_(
            AbstractRecruitEntity.class, box,
            r -> r.m_6084_() && !r.m_213877_() && !(r instanceof AbstractWorkerEntity));

        for (AbstractRecruitEntity r : near) {
            String owner = villageFactionOf(r);
            if (owner == null || owner.isEmpty()) continue;
            if (PlayerHostilityTracker.isHostile(owner, p.m_20148_(), now)) return true;
        }
        return false;
    }

    /** Which village owns this recruit: the village tag if present, otherwise its faction. */
    private static String villageFactionOf(AbstractRecruitEntity r) {
        String tagged = r.getPersistentData().m_128461_("VillageFactionID");
        if (tagged != null && !tagged.isEmpty()) return tagged;
        return FactionTargeting.factionOf(r);
    }

    private static boolean within(ServerPlayer p, BlockPos where, double rangeSq) {
        if (where == null) return false;
        if (rangeSq < 0) return true; // configured to unlimited
        double dx = p.m_20185_() - (where.m_123341_() + 0.5);
        double dz = p.m_20189_() - (where.m_123343_() + 0.5);
        return dx * dx + dz * dz <= rangeSq;
    }

    /**
     * True when the player is within the village music radius of an owned village that has no
     * siege contest and whose owner is not at war with the player's faction.
     */
    private static boolean inPeacefulVillage(ServerPlayer p, String faith, Map<BlockPos, String> villages) {
        int range = VRConfig.COMMON.VILLAGE_MUSIC_RADIUS.get();
        double rangeSq = (double) range * range;

        for (Map.Entry<BlockPos, String> e : villages.entrySet()) {
            String villager = e.getValue();
            if (villager == null || villager.isEmpty()) continue;

            BlockPos c = e.getKey();
            double dx = p.m_20185_() - (c.m_123341_() + 0.5);
            double dz = p.m_20189_() - (c.m_123343_() + 0.5);
            if (dx * dx + dz * dz > rangeSq) continue;

            // A contested village is not peaceful.
            if (SiegeWatch.contestAt(c) != null) continue;

            // Not while at war with the owner.
            if (FactionTargeting.atWar(faith, villager)) continue;

            return true;
        }
        return false;
    }

    /** Vanilla day is 24000 ticks; night runs 13000-23000. */
    private static boolean isNight(ServerLevel level) {
        long t = level.m_46468_() % 24000L;
        if (t < 0) t += 24000L;
        return t >= 13000L && t < 23000L;
    }

    /** Drops every record. */
    public static void reset() {
        STATE.clear();
    }
}
