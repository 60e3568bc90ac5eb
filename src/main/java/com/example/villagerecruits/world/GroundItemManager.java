/*
 * Runs two periodic server-side cleanups on a level: removing aged arrows that cannot be picked
 * up, and merging nearby partial item stacks. Both passes run only on ticks where the m_46467_
 * value is a multiple of GROUND_ITEM_INTERVAL_TICKS. The merge pass sorts item entities into
 * buckets by horizontal grid cell. It then moves counts between compatible stacks within each
 * bucket until a per-pass budget of emptied entities is spent.
 */
package com.example.villagerecruits.world;

import com.example.villagerecruits.config.VRConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;

public final class GroundItemManager {

    private GroundItemManager() {}

    public static void tick(ServerLevel level) {
        // Culling runs before the merge toggle is checked, so arrows are still removed when
        // merging is switched off.
        cullSpentArrows(level);

        if (!VRConfig.COMMON.GROUND_ITEM_MERGE.get()) return;

        long now = level.m_46467_();
        int interval = VRConfig.COMMON.GROUND_ITEM_INTERVAL_TICKS.get();
        if (now % interval != 0L) return;

        // Config values below 1 are raised to 1, so each cell is at least one block wide and each
        // pass may empty at least one entity.
        int cell = Math.max(1, VRConfig.COMMON.GROUND_ITEM_MERGE_RADIUS.get());
        int budget = Math.max(1, VRConfig.COMMON.GROUND_ITEM_MERGE_PER_PASS.get());

        // Bucket mergeable item entities by horizontal grid cell.
        Map<Long, List<ItemEntity>> grid = new HashMap<>();
        for (Entity e : level.m_142646_().m_142273_()) {
            if (!(e instanceof ItemEntity it)) continue;
            if (!it.m_6084_() || it.m_213877_() || it.m_32063_()) continue;
            ItemStack st = it.m_32055_();
            if (st.m_41619_() || !st.m_41753_() || st.m_41613_() >= st.m_41741_()) continue;
            grid.computeIfAbsent(cellKey(it.m_146903_(), it.m_146907_(), cell),
                    k -> new ArrayList<>()).add(it);
        }

        int merged = 0;
        outer:
        for (List<ItemEntity> bucket : grid.values()) {
            if (bucket.size() < 2) continue;
            for (int i = 0; i < bucket.size(); i++) {
                // An entity already emptied as a source in this bucket is skipped when its turn as
                // accumulator comes.
                ItemEntity acc = bucket.get(i);
                if (acc.m_213877_()) continue;
                ItemStack accStack = acc.m_32055_();
                for (int j = i + 1; j < bucket.size(); j++) {
                    ItemEntity src = bucket.get(j);
                    if (src.m_213877_()) continue;
                    ItemStack srcStack = src.m_32055_();
                    if (!ItemStack.m_150942_(accStack, srcStack)) continue;

                    // For example, an accumulator of 40 with a maximum of 64 and a source of 30
                    // give room 24 and moved 24, leaving 64 and 6. The next source then finds room
                    // 0, and the pass moves on to the next accumulator.
                    int room = accStack.m_41741_() - accStack.m_41613_();
                    if (room <= 0) break;
                    int moved = Math.min(room, srcStack.m_41613_());
                    if (moved <= 0) continue;
                    accStack.m_41769_(moved);
                    srcStack.m_41774_(moved);
                    acc.m_32045_(accStack);
                    // Only fully emptied sources are removed and counted against the budget. A
                    // partial transfer just stores the reduced stack back.
                    if (srcStack.m_41619_()) {
                        src.m_146870_();
                        if (++merged >= budget) break outer;
                    } else {
                        src.m_32045_(srcStack);
                    }
                }
            }
        }
    }

    private static void cullSpentArrows(ServerLevel level) {
        int maxAge = VRConfig.COMMON.GROUND_ARROW_CULL_TICKS.get();
        if (maxAge <= 0) return;

        int interval = VRConfig.COMMON.GROUND_ITEM_INTERVAL_TICKS.get();
        if (level.m_46467_() % interval != 0L) return;

        for (Entity e : level.m_142646_().m_142273_()) {
            if (!(e instanceof AbstractArrow arrow)) continue;
            if (e instanceof ThrownTrident) continue;
            if (!arrow.m_6084_() || arrow.m_213877_()) continue;
            // Only arrows whose pickup mode is DISALLOWED qualify, and each is removed once
            // f_19797_ reaches maxAge.
            if (arrow.f_36705_ != AbstractArrow.Pickup.DISALLOWED) continue;
            if (arrow.f_19797_ < maxAge) continue;
            arrow.m_146870_();
        }
    }

    /** Packs the grid cell of a block position into one long key. */
    private static long cellKey(int x, int z, int cell) {
        int cx = Math.floorDiv(x, cell);
        int cz = Math.floorDiv(z, cell);
        // cz is masked to 32 bits so a negative value cannot sign-extend into cx's half. For
        // example, x = -1, z = 17 and cell = 16 give cx = -1, cz = 1 and the key
        // 0xFFFFFFFF00000001.
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }
}
