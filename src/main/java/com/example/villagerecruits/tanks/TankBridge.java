package com.example.villagerecruits.tanks;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The bridge to Laendli Transportation's tanks. Available when the mod is loaded and at least
 * one of its tank entity types resolves. The shells a village tank carries are kept in the
 * vehicle's persistent data ({@value #TAG_SHELLS}); absent means unlimited.
 */
public final class TankBridge {

    private static final String MOD_ID = "laendli_transport";
    private static final String TAG_SHELLS = "VR_TankShells";

    /** Tank entity paths, in order of preference. */
    private static final List<String> VEHICLES = List.of("tank_light");
    /** Ammunition item paths per tank entity path. */
    public static final Map<String, String[]> AMMO = Map.of("tank_light", new String[] {"tank_shell"});

    /** Damage of one shell hit. */
    private static final float SHELL_DAMAGE = 20.0f;

    private static String lastSpawnFailure = "";

    private TankBridge() {}

    public static boolean available() {
        if (!ModList.get().isLoaded(MOD_ID)) return false;
        for (String path : VEHICLES) {
            if (EntityType.m_20632_(MOD_ID + ":" + path).isPresent()) return true;
        }
        return false;
    }

    public static List<String> vehiclePaths() {
        return VEHICLES;
    }

    public static String describe() {
        if (!ModList.get().isLoaded(MOD_ID)) return "Laendli not loaded";
        StringBuilder sb = new StringBuilder("Laendli vehicles:");
        for (String path : VEHICLES) {
            sb.append(' ').append(path).append(EntityType.m_20632_(MOD_ID + ":" + path).isPresent() ? "=ok" : "=missing");
        }
        return sb.toString();
    }

    public static boolean isTank(Entity e) {
        if (e == null) return false;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        return key != null && MOD_ID.equals(key.m_135827_()) && VEHICLES.contains(key.m_135815_());
    }

    /** Spawns the tank entity at the spot, or null (see {@link #spawnFailure}). */
    public static Entity spawn(ServerLevel level, String vehicle, BlockPos spot) {
        EntityType<?> type = EntityType.m_20632_(MOD_ID + ":" + vehicle).orElse(null);
        if (type == null) {
            lastSpawnFailure = "entity type " + vehicle + " is not registered";
            return null;
        }
        Entity e = type.m_20615_(level);
        if (e == null) {
            lastSpawnFailure = "entity type " + vehicle + " created nothing";
            return null;
        }
        e.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0f, 0f);
        if (!level.m_7967_(e)) {
            lastSpawnFailure = "the level refused the entity";
            return null;
        }
        lastSpawnFailure = "";
        return e;
    }

    public static String spawnFailure() {
        return lastSpawnFailure;
    }

    /** Shells left in the vehicle; -1 when unlimited. */
    public static int shellsLeft(Entity vehicle) {
        if (vehicle == null || !vehicle.getPersistentData().m_128441_(TAG_SHELLS)) return -1;
        return vehicle.getPersistentData().m_128451_(TAG_SHELLS);
    }

    /** Takes one shell; true when one was there (always, when unlimited). */
    public static boolean takeShell(Entity vehicle) {
        int left = shellsLeft(vehicle);
        if (left < 0) return true;
        if (left == 0) return false;
        vehicle.getPersistentData().m_128405_(TAG_SHELLS, left - 1);
        return true;
    }

    /**
     * Refuels the vehicle and sets its shells: n >= 0 loads exactly n, -1 makes them unlimited,
     * -2 keeps the load as it is.
     */
    public static void resupply(Entity vehicle, int shells) {
        if (vehicle == null) return;
        if (shells >= 0) vehicle.getPersistentData().m_128405_(TAG_SHELLS, shells);
        else if (shells == -1) vehicle.getPersistentData().m_128473_(TAG_SHELLS);
    }

    /** The crewman carries the vehicle's shells too. */
    public static void stockCrew(LivingEntity crew, String vehicle, int shells) {
        if (crew != null) crew.getPersistentData().m_128405_(TAG_SHELLS, Math.max(0, shells));
    }

    public static boolean crewHasShells(LivingEntity crew, Entity vehicle) {
        return crew != null && crew.getPersistentData().m_128451_(TAG_SHELLS) > 0;
    }

    /** Points the vehicle at {@code yaw} and moves it forward at {@code forward} (0..1) of its pace. */
    public static void steer(Entity vehicle, LivingEntity crew, float forward, float yaw) {
        if (vehicle == null) return;
        vehicle.m_146922_(yaw);
        double rad = Math.toRadians(yaw);
        double pace = 0.2 * forward;
        vehicle.m_20256_(new net.minecraft.world.phys.Vec3(-Math.sin(rad) * pace, vehicle.m_20184_().f_82480_,
                Math.cos(rad) * pace));
    }

    /** Fires the gun at the target: one shell hit. */
    public static boolean fire(ServerLevel level, Entity vehicle, LivingEntity target) {
        if (vehicle == null || target == null || !target.m_6084_()) return false;
        return target.m_6469_(level.m_269111_().m_269036_(vehicle, vehicle), SHELL_DAMAGE);
    }
}
