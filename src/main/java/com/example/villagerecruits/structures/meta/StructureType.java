package com.example.villagerecruits.structures.meta;

import java.util.Locale;

/** Role of a structure in a village, as recorded in its {@link StructureMeta}. */
public enum StructureType {
    UNKNOWN, HOUSE, WORK, BARRACKS, PRODUCTION;

    /** Case-insensitive name; anything else (or null) is {@link #UNKNOWN}. */
    public static StructureType parse(String s) {
        if (s == null) return UNKNOWN;
        try {
            return valueOf(s.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
