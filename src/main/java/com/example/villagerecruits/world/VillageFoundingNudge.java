package com.example.villagerecruits.world;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.util.VillagerToRecruit;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;

/**
 * Night founding nudge ({@code nightFoundingNudge}). A new tower only becomes a village once a
 * villager claims its recruit table and turns recruit; from dusk to dawn villagers rest and
 * never walk there. A tower still factionless a few seconds after it was raised, while
 * villagers rest, has ONE nearby adult villager converted on the spot, exactly as it would
 * have converted itself. In daylight it does nothing; it spends at most one villager per tower.
 */
public final class VillageFoundingNudge {

    private VillageFoundingNudge() {}

    /** Ticks a tower is given to be founded the vanilla way first. */
    private static final long SETTLE_TICKS = 100L;
    /** How far from the tower the recruit table and the villager are looked for. */
    private static final int RADIUS = 48;

    /** Raised towers still waiting for their village: centre (BlockPos#asLong) -> game time raised. */
    private static final Map<Long, Long> PENDING = new HashMap<>();

    public static void register(ServerLevel level, BlockPos center) {
        if (level == null || center == null) return;
        PENDING.putIfAbsent(center.m_121878_(), level.m_46467_());
    }

    public static void tick(ServerLevel level) {
        if (PENDING.isEmpty()) return;
        long now = level.m_46467_();
        Iterator<Map.Entry<Long, Long>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Long> e = it.next();
            BlockPos center = BlockPos.m_122022_(e.getKey());
            if (!level.m_143340_(center)) continue;              // nothing can happen unloaded
            BlockPos table = VillageFactionManager.findNearestRecruitBlock(level, center, RADIUS);
            if (table != null && VillageFactionManager.getFactionIdForRecruitBlock(level, table) != null) {
                it.remove();                                      // founded
                continue;
            }
            if (!VRConfig.COMMON.FOUNDING_NUDGE_ENABLED.get()) continue;
            if (table == null || now - e.getValue() < SETTLE_TICKS || !villagersResting(level)) continue;
            List<Villager> adults = level.m_6443_(Villager.class, new AABB(table).m_82400_(RADIUS),
                    v -> v.m_6084_() && !v.m_6162_());
            if (adults.isEmpty()) continue;
            adults.sort(Comparator.comparingDouble(v -> v.m_20275_(
                    table.m_123341_() + 0.5, table.m_123342_(), table.m_123343_() + 0.5)));
            if (VillagerToRecruit.convert(level, adults.get(0)) != null) it.remove();
        }
    }

    public static void reset() {
        PENDING.clear();
    }

    /** Villagers rest from dusk (12000) until the day restarts. */
    private static boolean villagersResting(ServerLevel level) {
        long t = level.m_46468_() % 24000L;
        if (t < 0) t += 24000L;
        return t >= 12000L;
    }
}
