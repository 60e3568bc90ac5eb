package com.example.villagerecruits.structures.production;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * The built-in generated structures of the production subtypes
 * ({@code vr_production:<name>}), in the worker-structure NBT form: name,
 * width/height/depth and a "blocks" list of {x, y, z, block, state}. Each is a
 * fenced yard on a floor, with a gate in the middle of the front side and a
 * chest in a corner; the fishery's floor is a pool of water.
 */
public final class ProductionStructures {

    private ProductionStructures() {}

    private static final Map<ProductionSubtype, CompoundTag> CACHE = new EnumMap<>(ProductionSubtype.class);

    /** The template for a built-in key, or null for any other key. */
    public static synchronized CompoundTag nbt(String key) {
        ProductionSubtype sub = null;
        for (ProductionSubtype s : ProductionSubtype.values()) if (s.structureKey.equals(key)) sub = s;
        if (sub == null) return null;
        return CACHE.computeIfAbsent(sub, ProductionStructures::generate);
    }

    private static CompoundTag generate(ProductionSubtype sub) {
        int side = switch (sub) {
            case FARM, FISHERY -> 11;
            case TANK_FACTORY -> 15;
            case MINE, FORGE, KITCHEN -> 7;
            default -> 9;
        };
        String floor = switch (sub) {
            case FARM -> "minecraft:farmland";
            case FISHERY -> "minecraft:water";
            case MINE, FORGE, TANK_FACTORY -> "minecraft:cobblestone";
            default -> "minecraft:grass_block";
        };
        ListTag blocks = new ListTag();
        int mid = side / 2;
        for (int x = 0; x < side; x++) {
            for (int z = 0; z < side; z++) {
                boolean edge = x == 0 || z == 0 || x == side - 1 || z == side - 1;
                add(blocks, x, 0, z, edge ? "minecraft:cobblestone" : floor);
                if (!edge) continue;
                if (z == side - 1 && x == mid) {
                    add(blocks, x, 1, z, "minecraft:oak_fence_gate");
                    // the gate opens across the front fence, and turns with the yard
                    CompoundTag props = new CompoundTag();
                    props.m_128359_("facing", "south");
                    blocks.m_128728_(blocks.size() - 1).m_128469_("state").m_128365_("Properties", props);
                } else add(blocks, x, 1, z, "minecraft:oak_fence");
            }
        }
        add(blocks, 1, 1, 1, "minecraft:chest");
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("name", sub.structureKey);
        tag.m_128405_("width", side);
        tag.m_128405_("height", 3);
        tag.m_128405_("depth", side);
        tag.m_128365_("blocks", blocks);
        return tag;
    }

    private static void add(ListTag blocks, int x, int y, int z, String id) {
        CompoundTag b = new CompoundTag();
        b.m_128405_("x", x);
        b.m_128405_("y", y);
        b.m_128405_("z", z);
        b.m_128359_("block", id);
        CompoundTag state = new CompoundTag(); // StructureWriteQueue places from state.Name
        state.m_128359_("Name", id);
        b.m_128365_("state", state);
        blocks.add(b);
    }
}
