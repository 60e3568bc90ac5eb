package com.example.villagerecruits.special;

import java.util.Locale;

/** A special faction's initial standing toward another faction; UNSET leaves it to diplomacy. */
public enum FactionStance {
    UNSET,
    ENEMY,
    NEUTRAL,
    ALLY;

    /** The stance named by {@code s} (any case), UNSET when blank or unknown. */
    public static FactionStance parse(String s) {
        if (s == null || s.isBlank()) return UNSET;
        try {
            return valueOf(s.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return UNSET;
        }
    }
}
