package com.example.villagerecruits.sky;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.tanks.FactoryKind;
import com.example.villagerecruits.tanks.TankFactoryCrew;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;
import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * A village's aircraft shed: the airframes parked at each centre, the one on the slipway and
 * the commissioned ones waiting behind it. Airframes are counted, not kept as entities: one is
 * only put into the world when a flight takes it out.
 */
public final class SkyHangar {
    private SkyHangar() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Parked airframes per centre key. */
    public static final Map<Long, Map<AircraftBridge.Craft, Integer>> PARKED = new HashMap<>();
    /** Game time the airframe on the slipway is finished, per centre key. */
    public static final Map<Long, Long> ASSEMBLING = new HashMap<>();
    /** What is on the slipway, per centre key. */
    public static final Map<Long, AircraftBridge.Craft> ASSEMBLING_KIND = new HashMap<>();
    /** Commissioned airframes waiting for the slipway, per centre key. */
    static final Map<Long, List<AircraftBridge.Craft>> QUEUE = new HashMap<>();

    public static void reset() {
        PARKED.clear();
        ASSEMBLING.clear();
        ASSEMBLING_KIND.clear();
        QUEUE.clear();
    }

    public static int at(BlockPos center, AircraftBridge.Craft craft) {
        if (center == null || craft == null) return 0;
        Map<AircraftBridge.Craft, Integer> shed = PARKED.get(VillageFaction.centerKey(center));
        return shed == null ? 0 : shed.getOrDefault(craft, 0);
    }

    public static int totalAt(BlockPos center) {
        if (center == null) return 0;
        Map<AircraftBridge.Craft, Integer> shed = PARKED.get(VillageFaction.centerKey(center));
        int n = 0;
        if (shed != null) for (int v : shed.values()) n += Math.max(0, v);
        return n;
    }

    private static int countRole(BlockPos center, AircraftBridge.Craft.Role role) {
        int n = 0;
        for (AircraftBridge.Craft c : AircraftBridge.Craft.values()) if (c.role == role) n += at(center, c);
        return n;
    }

    /** Take one {@code craft} out of the shed; false when there is none. */
    public static boolean take(ServerLevel level, BlockPos center, AircraftBridge.Craft craft) {
        if (at(center, craft) <= 0) return false;
        PARKED.get(VillageFaction.centerKey(center)).merge(craft, -1, Integer::sum);
        return true;
    }

    /** Put one {@code craft} (back) into the shed at {@code center}. */
    public static void returnHome(ServerLevel level, BlockPos center, AircraftBridge.Craft craft) {
        if (center == null || craft == null) return;
        PARKED.computeIfAbsent(VillageFaction.centerKey(center), k -> new EnumMap<>(AircraftBridge.Craft.class))
                .merge(craft, 1, Integer::sum);
    }

    public static List<AircraftBridge.Craft> queueOf(BlockPos center) {
        if (center == null) return List.of();
        List<AircraftBridge.Craft> q = QUEUE.get(VillageFaction.centerKey(center));
        return q == null ? List.of() : Collections.unmodifiableList(q);
    }

    /** Iron for one airframe: a transport costs the base, a freighter half again, a military one double. */
    public static int ironCost(AircraftBridge.Craft craft) {
        int base = VRConfig.COMMON.SKY_AIRCRAFT_IRON_COST.get();
        if (craft == null) return base;
        if (craft.role == AircraftBridge.Craft.Role.MILITARY) return base * 2;
        return craft == AircraftBridge.Craft.FREIGHTER ? base * 3 / 2 : base;
    }

    /** Gold for one airframe: civilian the base, military double. */
    public static int goldCost(AircraftBridge.Craft craft) {
        int base = VRConfig.COMMON.SKY_AIRCRAFT_GOLD_COST.get();
        return craft != null && craft.role == AircraftBridge.Craft.Role.MILITARY ? base * 2 : base;
    }

    /** Whether the shed at {@code center} has room for one more {@code craft}. */
    private static boolean hasRoom(BlockPos center, AircraftBridge.Craft craft) {
        if (totalAt(center) >= VRConfig.COMMON.SKY_AIRCRAFT_MAX.get()) return false;
        if (craft.role == AircraftBridge.Craft.Role.CIVILIAN) {
            return countRole(center, craft.role) < VRConfig.COMMON.SKY_CIVILIAN_AIRCRAFT_MAX.get();
        }
        if (countRole(center, craft.role) >= VRConfig.COMMON.SKY_MILITARY_AIRCRAFT_MAX.get()) return false;
        if (craft == AircraftBridge.Craft.BOMBER) return at(center, craft) < VRConfig.COMMON.SKY_BOMBER_MAX.get();
        if (craft == AircraftBridge.Craft.INTERCEPTOR) return at(center, craft) < VRConfig.COMMON.SKY_INTERCEPTOR_MAX.get();
        return VRConfig.COMMON.SKY_WARSHIP_ENABLED.get();
    }

    /**
     * The hangar's own pick for its next airframe: the cargo airship first, so an unattended
     * faction gets logistics before weapons; then bombers and interceptors where armed flight is
     * allowed. Null when it wants nothing.
     */
    public static AircraftBridge.Craft wantsNext(VillageFaction faction, BlockPos center) {
        if (faction == null || center == null) return null;
        if (!TechAccess.isActive(faction, Technology.AERONAUTICS)) return null;
        if (at(center, AircraftBridge.Craft.FREIGHTER) == 0 && hasRoom(center, AircraftBridge.Craft.FREIGHTER)) {
            return AircraftBridge.Craft.FREIGHTER;
        }
        if (SkyVillages.mayFlyArmed(faction, center)) {
            if (hasRoom(center, AircraftBridge.Craft.BOMBER)) return AircraftBridge.Craft.BOMBER;
            if (hasRoom(center, AircraftBridge.Craft.INTERCEPTOR)) return AircraftBridge.Craft.INTERCEPTOR;
        }
        return null;
    }

    /**
     * Ticks to assemble one airframe at this works: the base divided by the crew efficiency of
     * the centre's hangar site, or by the unattended efficiency without one (or without worksCrew).
     */
    static long buildTicks(ServerLevel level, BlockPos center) {
        double eff = VRConfig.COMMON.TANK_FACTORY_UNATTENDED_EFFICIENCY.get();
        if (VRConfig.COMMON.SKY_WORKS_CREW.get()) {
            for (VillageProductionManager.Site s : VillageProductionManager.allSites()) {
                if (!FactoryKind.isHangar(s) || s.center == null
                        || VillageFaction.centerKey(s.center) != VillageFaction.centerKey(center)) continue;
                eff = TankFactoryCrew.efficiency(s, TankFactoryCrew.serviceClock(level));
                break;
            }
        }
        return Math.round(VRConfig.COMMON.SKY_AIRCRAFT_BUILD_TICKS.get() / Math.max(0.05D, eff));
    }

    /**
     * Run the slipway at one centre: deliver a finished airframe, then start the next one (the
     * head of the queue, else the hangar's own pick if the faction lets it build on its own)
     * once its iron and gold are paid.
     */
    static void tick(ServerLevel level, VillageFaction faction, BlockPos center) {
        long key = VillageFaction.centerKey(center);
        long now = level.m_46467_();
        Long done = ASSEMBLING.get(key);
        if (done != null) {
            if (now < done) return;
            AircraftBridge.Craft kind = ASSEMBLING_KIND.remove(key);
            ASSEMBLING.remove(key);
            if (kind != null) {
                returnHome(level, center, kind);
                LOGGER.info("[sky] {} finished a {} at {}", faction.id, AircraftBridge.describe(kind), center.m_123344_());
            }
        }
        List<AircraftBridge.Craft> q = QUEUE.get(key);
        AircraftBridge.Craft next = q != null && !q.isEmpty() ? q.get(0) : null;
        boolean fromQueue = next != null;
        if (next == null) {
            boolean auto = VillageFactionManager.isAiVillageFaction(faction.id) || VRConfig.COMMON.SKY_PLAYER_AUTO_BUILD.get();
            if (auto) next = wantsNext(faction, center);
        }
        if (next == null || !hasRoom(center, next)) return;
        if (next.role == AircraftBridge.Craft.Role.MILITARY && !VRConfig.COMMON.SKY_ARMED_AIRCRAFT.get()) return;
        int iron = ironCost(next), gold = goldCost(next);
        if (!VillageEquipmentStock.canAfford(faction, "iron_ingot", iron)
                || !VillageEquipmentStock.canAfford(faction, "gold_ingot", gold)) return;
        if (!VillageEquipmentStock.spend(level, faction, "iron_ingot", iron)) return;
        if (!VillageEquipmentStock.spend(level, faction, "gold_ingot", gold)) {
            VillageEquipmentStock.addRefund(level, faction, "iron_ingot", iron);
            return;
        }
        if (fromQueue) q.remove(0);
        ASSEMBLING.put(key, now + buildTicks(level, center));
        ASSEMBLING_KIND.put(key, next);
    }
}
