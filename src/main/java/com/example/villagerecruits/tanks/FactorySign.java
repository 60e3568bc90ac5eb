package com.example.villagerecruits.tanks;

import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/**
 * Puts a sign at a tank factory's door (its first guard post, else its anchor) once per session
 * for every factory whose door is loaded and free.
 */
public final class FactorySign {

    private static final Set<Long> SIGNED = ConcurrentHashMap.newKeySet();

    private FactorySign() {}

    public static void tick(ServerLevel level, VillageProductionManager.Site site) {
        if (site == null || site.anchor == null || site.subtype != ProductionSubtype.TANK_FACTORY) return;
        long key = site.anchor.m_121878_();
        if (SIGNED.contains(key)) return;
        BlockPos door = site.guardPosts.isEmpty() ? site.anchor : site.guardPosts.get(0);
        if (!level.m_143340_(door)) return;
        SIGNED.add(key);
        BlockPos at = door.m_7494_();
        if (level.m_8055_(at).m_60795_()) level.m_7731_(at, Blocks.f_50095_.m_49966_(), 3);
    }

    public static void reset() {
        SIGNED.clear();
    }
}
