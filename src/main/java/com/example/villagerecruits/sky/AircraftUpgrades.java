package com.example.villagerecruits.sky;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.tanks.TankMagazine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/** The aircraft mod's upgrade items a hangar fits to an airframe, found by item id. */
public final class AircraftUpgrades {
    private AircraftUpgrades() {}

    /** What part of the airframe a fitting goes on. */
    public enum Group {
        ENGINE("Engines"), BOILER("Boilers"), GEARS("Gears"), WEAPON("Weapons");

        public final String label;

        Group(String label) {
            this.label = label;
        }
    }

    /** One fitting: its item id in the aircraft mod, a label and its group. */
    public record Fitting(String id, String label, Group group) {
        public Item item() {
            ResourceLocation rl = new ResourceLocation(AircraftBridge.AIRCRAFT_MOD, id);
            return ForgeRegistries.ITEMS.containsKey(rl) ? ForgeRegistries.ITEMS.getValue(rl) : null;
        }
    }

    private static final List<Fitting> ALL = List.of(
            new Fitting("nether_engine", "Nether Engine", Group.ENGINE),
            new Fitting("eco_engine", "Eco Engine", Group.ENGINE),
            new Fitting("steel_boiler", "Steel Boiler", Group.BOILER),
            new Fitting("industrial_gears", "Industrial Gears", Group.GEARS),
            new Fitting("rotary_cannon", "Rotary Cannon", Group.WEAPON),
            new Fitting("bomb_bay", "Bomb Bay", Group.WEAPON));

    /** Every fitting whose item resolves, grouped in order. */
    public static List<Fitting> all() {
        List<Fitting> out = new ArrayList<>();
        for (Fitting f : ALL) if (f.item() != null) out.add(f);
        return out;
    }

    /** Whether any upgrade item resolved at all. */
    public static boolean usable() {
        return AircraftBridge.aircraftModPresent() && !all().isEmpty();
    }

    /** How many of {@code f} the faction holds in its chests. */
    public static int stocked(ServerLevel level, VillageFaction faction, Fitting f) {
        Item item = f == null ? null : f.item();
        return item == null || faction == null ? 0 : TankMagazine.stocked(level, faction, item);
    }
}
