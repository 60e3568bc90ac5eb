package com.example.villagerecruits.special;

import java.util.Locale;

/** A special faction's fixed standing toward players. */
public enum PlayerStance {
    FRIENDLY,
    NEUTRAL,
    HOSTILE;

    /** The stance named by {@code s} (any case), NEUTRAL when blank or unknown. */
    public static PlayerStance parse(String s) {
        if (s == null || s.isBlank()) return NEUTRAL;
        try {
            return valueOf(s.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return NEUTRAL;
        }
    }
}
