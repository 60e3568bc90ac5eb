package com.example.villagerecruits.sky;

import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.mojang.logging.LogUtils;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * The one door to Immersive Aircraft and its Recruits compat. Nothing of theirs is linked at
 * compile time: the airframes are looked up in the entity registry by id, so a missing mod (or
 * one that renamed its aircraft) reads as "not usable" instead of a crash.
 */
public final class AircraftBridge {
    private AircraftBridge() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    public static final String AIRCRAFT_MOD = "immersive_aircraft";
    public static final String COMPAT_MOD = "immersiveaircraftscompat";

    /** The airframes a village builds, each with the aircraft mod's entity it is flown as. */
    public enum Craft {
        /** The cargo airship: what flies an air convoy. */
        FREIGHTER(Role.CIVILIAN, "cargo_airship"),
        /** The airship that carries settlers. */
        TRANSPORT(Role.CIVILIAN, "airship"),
        /** The military airship. */
        WARSHIP(Role.MILITARY, "warship"),
        /** A bamboo hopper with a bomb bay. */
        BOMBER(Role.MILITARY, "bamboo_hopper"),
        /** A biplane with the rotary cannon. */
        INTERCEPTOR(Role.MILITARY, "biplane");

        public enum Role { CIVILIAN, MILITARY }

        public final Role role;
        public final String entityPath;

        Craft(Role role, String entityPath) {
            this.role = role;
            this.entityPath = entityPath;
        }

        public ResourceLocation entityId() {
            return new ResourceLocation(AIRCRAFT_MOD, entityPath);
        }

        /** The registered entity type, or null when the aircraft mod does not provide it. */
        EntityType<?> type() {
            if (!aircraftModPresent()) return null;
            ResourceLocation id = entityId();
            return ForgeRegistries.ENTITY_TYPES.containsKey(id) ? ForgeRegistries.ENTITY_TYPES.getValue(id) : null;
        }
    }

    /** Cached answer of {@link #usable()}: null until first asked. */
    private static Boolean resolved;

    public static boolean aircraftModPresent() {
        return ModList.get().isLoaded(AIRCRAFT_MOD);
    }

    public static boolean compatPresent() {
        return ModList.get().isLoaded(COMPAT_MOD);
    }

    /** Both mods are loaded and the freighter (the one airframe everything needs) resolves. */
    public static boolean usable() {
        if (resolved == null) {
            resolved = aircraftModPresent() && compatPresent() && Craft.FREIGHTER.type() != null;
            if (aircraftModPresent() && compatPresent() && !resolved) {
                LOGGER.warn("[sky] aircraft mod and compat found, but {} is not a registered entity", Craft.FREIGHTER.entityId());
            }
        }
        return resolved;
    }

    /** Whether {@code e} is one of the aircraft mod's vehicles. */
    public static boolean isAircraft(Entity e) {
        if (e == null || !aircraftModPresent()) return false;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        return key != null && AIRCRAFT_MOD.equals(key.m_135827_());
    }

    /** The craft kind of an aircraft entity, or null. */
    static Craft craftOf(Entity e) {
        if (!isAircraft(e)) return null;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        for (Craft c : Craft.values()) if (c.entityPath.equals(key.m_135815_())) return c;
        return null;
    }

    /**
     * Put a {@code craft} into the world at {@code at} with {@code pilot} at the controls.
     * Null when the airframe does not resolve or cannot be added.
     */
    public static Entity spawn(ServerLevel level, Craft craft, Vec3 at, AbstractRecruitEntity pilot) {
        if (level == null || craft == null || at == null) return null;
        EntityType<?> type = craft.type();
        if (type == null) return null;
        Entity ship = type.m_20615_(level);
        if (ship == null) return null;
        ship.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        if (!level.m_7967_(ship)) return null;
        if (pilot != null && !pilot.m_7998_(ship, true)) {
            ship.m_146870_();
            return null;
        }
        return ship;
    }

    /**
     * Send the pilots against the nearest enemy within {@code radius} of {@code about}. The
     * compat flies an aircraft at whatever its pilot targets, so this is an attack order for
     * {@code ticks}. False when no pilot found anything to attack.
     */
    public static boolean assignAttack(List<AbstractRecruitEntity> pilots, Vec3 about, double radius, long ticks) {
        if (!usable() || pilots == null || about == null) return false;
        boolean any = false;
        AABB box = new AABB(about.f_82479_ - radius, about.f_82480_ - radius, about.f_82481_ - radius,
                about.f_82479_ + radius, about.f_82480_ + radius, about.f_82481_ + radius);
        for (AbstractRecruitEntity pilot : pilots) {
            if (pilot == null || !(pilot.m_9236_() instanceof ServerLevel level)) continue;
            LivingEntity best = null;
            double bestD = radius * radius;
            for (LivingEntity t : level.m_6443_(LivingEntity.class, box,
                    t -> t != pilot && t.m_6084_() && FactionTargeting.isEnemy(pilot, t))) {
                double d = t.m_20182_().m_82557_(about);
                if (d <= bestD) { bestD = d; best = t; }
            }
            if (best == null) continue;
            pilot.m_6710_(best);
            any = true;
        }
        return any;
    }

    static String describe(Craft c) {
        return c == null ? "airframe" : c.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }
}
