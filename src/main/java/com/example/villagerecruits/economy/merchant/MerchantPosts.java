package com.example.villagerecruits.economy.merchant;

import com.example.villagerecruits.config.VRConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Known merchant-post blocks. A post belongs to the village whose centre lies
 * within {@code merchantPostRange}; a centre's posts are handed out nearest
 * first, one per merchant, and a merchant beyond the post count gets none.
 */
public final class MerchantPosts {
    private MerchantPosts() {}

    private static final Set<BlockPos> POSTS = new LinkedHashSet<>();

    /** The post of merchant {@code index} of the village at {@code center}, or null. */
    public static synchronized BlockPos postFor(BlockPos center, int index) {
        if (center == null || index < 0 || POSTS.isEmpty()) return null;
        long range = VRConfig.COMMON.MERCHANT_POST_RANGE.get();
        List<BlockPos> mine = new ArrayList<>();
        for (BlockPos p : POSTS)
            if (p.m_123331_(center) <= (double) range * range) mine.add(p);
        mine.sort(Comparator.comparingDouble(p -> p.m_123331_(center)));
        return index < mine.size() ? mine.get(index) : null;
    }

    /** Remember a post block set at {@code pos}. */
    public static synchronized void register(BlockPos pos) {
        POSTS.add(pos.m_7949_());
    }

    /** Forget the post at {@code pos}: its block is gone. */
    public static synchronized void forget(BlockPos pos) {
        POSTS.remove(pos.m_7949_());
    }

    public static synchronized void reset() {
        POSTS.clear();
    }
}
