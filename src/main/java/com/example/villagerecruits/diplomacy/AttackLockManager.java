package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/**
 * Contested-village lock. A village attacked by a faction stays "claimed" by that faction for
 * {@code attack.targetLockTicks}: while the lock holds, OTHER factions cannot attack it (the
 * attacker may send more troops). A siege on the claim locks the centre too, for the factions
 * that have no assault troops there.
 */
public final class AttackLockManager {

    /** Holder of the lock a claim siege puts on its centre. */
    private static final String SIEGE = "__siege__";

    private record Lock(String attackerId, long until) {}

    private static final Map<Long, Lock> LOCKS = new HashMap<>();

    private AttackLockManager() {}

    private static long key(BlockPos center) {
        return VillageFaction.centerKey(center);
    }

    private static Lock live(BlockPos center, long now) {
        if (center == null) return null;
        Lock l = LOCKS.get(key(center));
        if (l != null && now >= l.until()) {
            LOCKS.remove(key(center));
            return null;
        }
        return l;
    }

    public static void lock(BlockPos center, String attackerId, long now) {
        if (center == null || attackerId == null) return;
        LOCKS.put(key(center), new Lock(attackerId, now + VRConfig.COMMON.ATTACK_TARGET_LOCK_TICKS.get()));
    }

    public static void lockIfFree(BlockPos center, String attackerId, long now) {
        if (live(center, now) == null) lock(center, attackerId, now);
    }

    public static void clear(BlockPos center) {
        if (center != null) LOCKS.remove(key(center));
    }

    /** Ticks until {@code attackerId} may attack the village, 0 when it may now. */
    public static long lockLeft(BlockPos center, String attackerId, long now) {
        Lock l = live(center, now);
        if (l == null || l.attackerId().equals(attackerId)) return 0L;
        return l.until() - now;
    }

    /**
     * True while another faction holds the village: its lock, or - for a siege lock - when
     * {@code attackerId} has no assault troops of its own there.
     */
    public static boolean isContestedByOther(ServerLevel level, BlockPos center, String attackerId, long now) {
        Lock l = live(center, now);
        if (l == null || l.attackerId().equals(attackerId)) return false;
        if (SIEGE.equals(l.attackerId())) return !hasAttackersOfFactionNear(level, center, attackerId);
        return true;
    }

    /** True when loaded assault troops of {@code factionId} stand within the village's defence radius. */
    public static boolean hasAttackersOfFactionNear(ServerLevel level, BlockPos center, String factionId) {
        if (level == null || center == null || factionId == null || !level.m_46749_(center)) return false;
        double r = VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get();
        Predicate<AbstractRecruitEntity> ofFaction = e -> e.m_6084_()
                && e.getPersistentData().m_128471_("VR_Attacker")
                && factionId.equals(FactionTargeting.factionOf(e));
        return !level.m_6443_(AbstractRecruitEntity.class, new AABB(center).m_82377_(r, 64.0, r), ofFaction).isEmpty();
    }
}
