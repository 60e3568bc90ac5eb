package com.example.villagerecruits.structures.workers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * Built-in library of Workers-format templates, grouped by normalized biome
 * (plains, desert, savanna, taiga, snowy). Each template carries its {@code name}.
 *
 * <p>This build ships no such templates, so the library starts empty and
 * {@link WorkerStructureProvider} falls back to the vanilla lists and the barracks.</p>
 */
public final class WorkersDefaultStructures {
    private WorkersDefaultStructures() {}

    private static final Map<String, List<CompoundTag>> BY_BIOME = new LinkedHashMap<>();

    /** Templates of one biome; empty when the biome has none. */
    public static List<CompoundTag> forBiome(String biome) {
        List<CompoundTag> list = BY_BIOME.get(biome);
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }

    /** Every template, biome by biome. */
    public static List<CompoundTag> all() {
        List<CompoundTag> out = new ArrayList<>();
        for (List<CompoundTag> list : BY_BIOME.values()) out.addAll(list);
        return out;
    }

    /** First template with this exact name, or null. */
    public static CompoundTag byName(String name) {
        for (CompoundTag t : all()) {
            if (name.equals(t.m_128461_("name"))) return t;
        }
        return null;
    }
}
