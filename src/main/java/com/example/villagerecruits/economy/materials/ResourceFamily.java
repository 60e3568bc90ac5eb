package com.example.villagerecruits.economy.materials;

import java.util.Locale;

/**
 * The four build-material families a village stocks and spends.
 */
public enum ResourceFamily {
    WOOD,
    STONE,
    SAND,
    WOOL;

    /** The family a name denotes (case-insensitive, trimmed), or null. */
    public static ResourceFamily parse(String s) {
        if (s == null) return null;
        String t = s.trim().toUpperCase(Locale.ROOT);
        for (ResourceFamily f : values()) if (f.name().equals(t)) return f;
        return null;
    }
}
