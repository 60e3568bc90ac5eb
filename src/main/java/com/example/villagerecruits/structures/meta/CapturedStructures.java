package com.example.villagerecruits.structures.meta;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * Structures captured in-game by the verification editor, kept as NBT templates
 * under {@code vr_captured:<name>} keys.
 */
public final class CapturedStructures {

    private CapturedStructures() {}

    private static final String PREFIX = "vr_captured:";

    private static final Map<String, CompoundTag> BY_KEY = new LinkedHashMap<>();

    /** Stores the template and returns its key; a name already taken gets a numeric suffix. */
    public static synchronized String save(String name, CompoundTag tag) {
        String base = (name == null || name.isBlank() ? "capture" : name.trim().toLowerCase(Locale.ROOT))
                .replaceAll("[^a-z0-9_/.-]", "_");
        String key = PREFIX + base;
        for (int i = 2; BY_KEY.containsKey(key); i++) key = PREFIX + base + "_" + i;
        BY_KEY.put(key, tag);
        return key;
    }

    /** The template stored under {@code key}, or null. */
    public static synchronized CompoundTag get(String key) {
        return key == null ? null : BY_KEY.get(key);
    }
}
