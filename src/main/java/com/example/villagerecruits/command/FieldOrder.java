package com.example.villagerecruits.command;

/**
 * Battlefield posture of a soldier, from least to most aggressive.
 */
public enum FieldOrder {
    /**
     * Ordinal order is the aggression axis: a HIGHER ordinal is a more
     * aggressive posture, which is what {@link #atLeastAsAggressiveAs} and
     * {@link #pullBack()} rely on.
     */
    AVOID,    // lowest
    HOLD,
    SKIRMISH,
    ENGAGE;   // highest

    /**
     * Is this command at least as AGGRESSIVE as {@code other}?
     *
     * Orders are compared by {@link #ordinal()}, which this enum keeps in
     * aggressiveness order ({@code AVOID} lowest, {@code ENGAGE} highest) - so a
     * HIGHER ordinal is a more aggressive posture. Keep that ordering or this
     * breaks. A {@code null} bound counts as met.
     */
    public boolean atLeastAsAggressiveAs(FieldOrder other) {
        return other == null || this.ordinal() >= other.ordinal();
    }

    /**
     * One step down the aggression ladder: ENGAGE -> SKIRMISH,
     * SKIRMISH -> AVOID, HOLD -> AVOID, AVOID -> AVOID.
     */
    public FieldOrder pullBack() {
        return switch (this) {
            case ENGAGE -> SKIRMISH;
            case SKIRMISH -> AVOID;
            case HOLD -> AVOID;
            case AVOID -> AVOID;
        };
    }
}
