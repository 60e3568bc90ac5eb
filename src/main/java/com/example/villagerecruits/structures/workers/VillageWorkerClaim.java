package com.example.villagerecruits.structures.workers;

import com.example.villagerecruits.faction.VillageFaction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/**
 * Which village centre a worker serves: the centre is stamped into the
 * entity's persistent data, so a builder, repairman or site worker near two
 * villages is only ever counted by the one that claimed it. Also keeps the
 * per-centre record maps keyed by the centre's column, whatever y a stale key has.
 */
public final class VillageWorkerClaim {

    private VillageWorkerClaim() {}

    private static final String TAG = "VR_WorkerCenter";

    public static void claim(Entity e, BlockPos center) {
        if (e == null || center == null) return;
        e.getPersistentData().m_128356_(TAG, VillageFaction.centerKey(center));
    }

    public static boolean isClaimed(Entity e) {
        return isClaimed(e, TAG);
    }

    public static boolean isClaimed(Entity e, String key) {
        return e != null && e.getPersistentData().m_128441_(key);
    }

    public static boolean belongsTo(Entity e, BlockPos center) {
        return belongsTo(e, center, TAG);
    }

    /** Claimed for {@code center}: the tag holds its {@link VillageFaction#centerKey}, as the commanders' tag does. */
    public static boolean belongsTo(Entity e, BlockPos center, String key) {
        if (!isClaimed(e, key) || center == null) return false;
        return e.getPersistentData().m_128454_(key) == VillageFaction.centerKey(center);
    }

    /** Claimed, but for another centre. */
    public static boolean claimedByAnother(Entity e, BlockPos center) {
        return isClaimed(e) && !belongsTo(e, center);
    }

    /** A death time in the future (a clock that went back) restarts the wait from now. */
    public static long sanitizeDeadSince(long deadSince, long now) {
        return deadSince > now ? now : deadSince;
    }

    /** The record kept for the column of {@code center}, or null. Nothing is changed. */
    public static <R> R recordAt(Map<BlockPos, R> records, BlockPos center) {
        if (records == null || center == null) return null;
        R r = records.get(center);
        if (r != null) return r;
        for (Map.Entry<BlockPos, R> en : records.entrySet()) {
            if (sameColumn(en.getKey(), center)) return en.getValue();
        }
        return null;
    }

    /**
     * Collapses every record keyed on the column of {@code center} into one under
     * {@code center} itself (the exact key wins, else the first found) and returns it,
     * or null when there is none.
     */
    public static <R> R canonicalise(Map<BlockPos, R> records, BlockPos center) {
        if (records == null || center == null) return null;
        R keep = records.get(center);
        List<BlockPos> stale = new ArrayList<>();
        for (Iterator<Map.Entry<BlockPos, R>> it = records.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<BlockPos, R> en = it.next();
            if (en.getKey().equals(center) || !sameColumn(en.getKey(), center)) continue;
            if (keep == null) keep = en.getValue();
            stale.add(en.getKey());
        }
        for (BlockPos k : stale) records.remove(k);
        if (keep != null) records.put(center.m_7949_(), keep);
        return keep;
    }

    private static boolean sameColumn(BlockPos a, BlockPos b) {
        return a != null && b != null && a.m_123341_() == b.m_123341_() && a.m_123343_() == b.m_123343_();
    }
}
