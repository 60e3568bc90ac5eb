package com.example.villagerecruits.structures.cityplan;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.tags.BlockTags;

/**
 * Controllo delle strade posate: percorre, qualche segmento per passata, le
 * colonne registrate ({@link RoadSegment#laidY}); dove la superficie stradale
 * manca, il segmento torna "fantasma" e viene riposato da
 * {@link CityPlanManager#healGhostRoads}.
 */
public final class RoadAudit {

    private RoadAudit() {}

    /** Cursore per piano (indice del prossimo segmento da controllare). */
    private static final Map<Long, Integer> CURSOR = new HashMap<>();

    public static void auditPlan(ServerLevel level, CityPlan plan, int perPass) {
        if (level == null || plan == null || plan.center == null || plan.roads.isEmpty() || perPass <= 0) return;
        long key = CityPlan.colKey(plan.center.m_123341_(), plan.center.m_123343_());
        int cur = CURSOR.getOrDefault(key, 0);
        boolean dirty = false;
        for (int n = 0; n < Math.min(perPass, plan.roads.size()); n++) {
            if (cur >= plan.roads.size()) cur = 0;
            RoadSegment seg = plan.roads.get(cur++);
            if (seg == null || !seg.built || !seg.laidComplete || seg.placePending || seg.laidY == null) continue;
            int broken = firstBroken(level, seg);
            if (broken >= 0) {
                seg.laidComplete = false;
                seg.reach = broken - 1;
                dirty = true;
            }
        }
        CURSOR.put(key, cur);
        if (dirty) CityPlanManager.markDirtyExternal(level);
    }

    /** Centro senza piano: si controlla la croce di fondazione. */
    public static void auditCross(ServerLevel level, BlockPos center, int perPass) {
        FoundingCross.heal(level, center, perPass);
    }

    public static void reset() {
        CURSOR.clear();
    }

    /** Prima colonna caricata senza superficie stradale alla quota registrata; -1 se integra. */
    private static int firstBroken(ServerLevel level, RoadSegment seg) {
        int sx = Integer.signum(seg.b.m_123341_() - seg.a.m_123341_());
        int sz = Integer.signum(seg.b.m_123343_() - seg.a.m_123343_());
        for (int i = 0; i < seg.laidY.length; i++) {
            int y = seg.laidY[i];
            if (y == Integer.MIN_VALUE) continue;
            int x = seg.a.m_123341_() + sx * i, z = seg.a.m_123343_() + sz * i;
            if (!level.m_7232_(x >> 4, z >> 4)) continue;
            if (!isRoadSurface(level.m_8055_(new BlockPos(x, y, z)).m_60734_(), level, new BlockPos(x, y, z))) return i;
        }
        return -1;
    }

    private static boolean isRoadSurface(Block b, ServerLevel level, BlockPos pos) {
        return b == Blocks.f_152481_ || b instanceof StairBlock || b instanceof FenceBlock
                || level.m_8055_(pos).m_204336_(BlockTags.f_13090_)
                || b == Blocks.f_50440_ || b == Blocks.f_50493_;
    }
}
