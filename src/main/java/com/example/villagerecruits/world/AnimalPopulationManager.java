package com.example.villagerecruits.world;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.structures.production.VillageProductionManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;

/**
 * Anti-lag cull of runaway loaded animals ({@code wildAnimalOptimize}).
 *
 * <p>Every {@code wildAnimalIntervalTicks} the loaded animals are bucketed into a grid of
 * {@code wildAnimalGridCell} blocks; a species past {@code wildAnimalMaxPerSpecies} in one cell
 * loses its excess, babies first. Then, if the loaded total still exceeds
 * {@code wildAnimalGlobalCap} (0 = off), the animals farthest from any player go, babies before
 * adults at equal distance. At most {@code wildAnimalCullPerPass} are removed per pass; removal
 * is silent (no drops, no XP). Tamed/owned, named, leashed, ridden or riding and village-pen
 * animals are never touched.</p>
 */
public final class AnimalPopulationManager {

    private AnimalPopulationManager() {}

    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.WILD_ANIMAL_OPTIMIZE.get()) return;
        int interval = VRConfig.COMMON.WILD_ANIMAL_INTERVAL_TICKS.get();
        if (level.m_46467_() % interval != 0L) return;

        int cell = Math.max(1, VRConfig.COMMON.WILD_ANIMAL_CELL.get());
        int maxPerSpecies = Math.max(1, VRConfig.COMMON.WILD_ANIMAL_MAX_PER_SPECIES.get());
        int budget = Math.max(1, VRConfig.COMMON.WILD_ANIMAL_CULL_PER_PASS.get());
        int globalCap = VRConfig.COMMON.WILD_ANIMAL_GLOBAL_CAP.get();

        // Bucket the cullable animals by grid cell and species.
        Map<Long, Map<EntityType<?>, List<Animal>>> grid = new HashMap<>();
        List<Animal> all = new ArrayList<>();
        for (Entity e : level.m_142646_().m_142273_()) {
            if (!(e instanceof Animal a) || !cullable(a)) continue;
            all.add(a);
            grid.computeIfAbsent(cellKey(a.m_146903_(), a.m_146907_(), cell), k -> new HashMap<>())
                    .computeIfAbsent(a.m_6095_(), k -> new ArrayList<>()).add(a);
        }

        int removed = 0;
        outer:
        for (Map<EntityType<?>, List<Animal>> species : grid.values()) {
            for (List<Animal> herd : species.values()) {
                int excess = herd.size() - maxPerSpecies;
                if (excess <= 0) continue;
                herd.sort(Comparator.comparing((Animal a) -> !a.m_6162_())); // babies first
                for (int i = 0; i < excess; i++) {
                    herd.get(i).m_146870_();
                    if (++removed >= budget) break outer;
                }
            }
        }

        if (globalCap <= 0 || removed >= budget) return;
        all.removeIf(Entity::m_213877_);
        int excess = all.size() - globalCap;
        if (excess <= 0) return;
        List<ServerPlayer> players = level.m_6907_();
        // Farthest from any player first, babies before adults at equal distance.
        all.sort(Comparator.comparingDouble((Animal a) -> -nearestPlayerSqr(a, players))
                .thenComparing(a -> !a.m_6162_()));
        for (int i = 0; i < excess && removed < budget; i++, removed++) {
            all.get(i).m_146870_();
        }
    }

    private static boolean cullable(Animal a) {
        if (!a.m_6084_() || a.m_213877_()) return false;
        if (a instanceof OwnableEntity owned && owned.m_21805_() != null) return false;
        if (a.m_8077_() || a.m_21523_()) return false;
        if (a.m_20160_() || a.m_20159_()) return false;
        return !VillageProductionManager.isPennedAnimal(a);
    }

    private static double nearestPlayerSqr(Entity e, List<ServerPlayer> players) {
        double best = Double.MAX_VALUE;
        for (ServerPlayer p : players) best = Math.min(best, p.m_20280_(e));
        return best;
    }

    /** Packs the grid cell of a block position into one long key. */
    private static long cellKey(int x, int z, int cell) {
        int cx = Math.floorDiv(x, cell);
        int cz = Math.floorDiv(z, cell);
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }
}
