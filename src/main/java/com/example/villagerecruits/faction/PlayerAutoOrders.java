/*
 * Keeps two sets of village centre keys, one for standing attack orders and one for expansion
 * orders, in saved data held by the server's overworld. Queries look a centre up by its key. Both
 * setters share one helper that marks the data dirty only when a set actually changes, so a
 * redundant toggle triggers no save.
 */
package com.example.villagerecruits.faction;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Standing orders a player faction's leader gives one of his villages: attack enemies on its own
 * and/or found new villages on its own. A player village does neither until it is ordered to.
 * Kept per centre in the overworld's saved data.
 */
public final class PlayerAutoOrders extends SavedData {
    private static final String DATA_NAME = "villagerecruits_player_auto_orders";

    private final Set<Long> attack = new HashSet<>();
    private final Set<Long> expand = new HashSet<>();

    /**
     * The lookup always goes through the overworld's storage, whatever level is passed, so every
     * dimension shares one instance. It uses load for a saved copy and the no-argument constructor
     * otherwise.
     */
    private static PlayerAutoOrders get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(PlayerAutoOrders::load, PlayerAutoOrders::new, DATA_NAME);
    }

    public static PlayerAutoOrders load(CompoundTag tag) {
        PlayerAutoOrders data = new PlayerAutoOrders();
        for (long k : tag.m_128467_("Attack")) data.attack.add(k);
        for (long k : tag.m_128467_("Expand")) data.expand.add(k);
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Each set is written as a long array under the same key that load reads back.
        tag.m_128388_("Attack", attack.stream().mapToLong(Long::longValue).toArray());
        tag.m_128388_("Expand", expand.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }

    public static boolean isAttackEnabled(ServerLevel level, BlockPos center) {
        // A null centre counts as no order rather than reaching centerKey.
        return center != null && get(level).attack.contains(VillageFaction.centerKey(center));
    }

    public static boolean isExpandEnabled(ServerLevel level, BlockPos center) {
        return center != null && get(level).expand.contains(VillageFaction.centerKey(center));
    }

    public static void setAttack(ServerLevel level, BlockPos center, boolean on) {
        set(level, get(level).attack, center, on);
    }

    public static void setExpand(ServerLevel level, BlockPos center, boolean on) {
        set(level, get(level).expand, center, on);
    }

    private static void set(ServerLevel level, Set<Long> orders, BlockPos center, boolean on) {
        if (center == null) return;
        long key = VillageFaction.centerKey(center);
        // add and remove return true only on a real change. Turning on an order that is already on
        // returns false, and nothing is marked dirty.
        if (on ? orders.add(key) : orders.remove(key)) get(level).m_77762_();
    }
}
