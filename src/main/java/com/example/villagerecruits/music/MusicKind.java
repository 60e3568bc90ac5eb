package com.example.villagerecruits.music;

/**
 * The tracks the mod can ask a player's client to play.
 *
 * This must be the same enum on both sides: it travels as a numeric id, so the value order
 * is the protocol. Append new tracks at the end; never reorder or remove.
 */
public enum MusicKind {
    BATTLE,
    VILLAGE,
    VILLAGE_NIGHT;

    /** Ordinal + 1; 0 is left free. */
    public byte id() {
        return (byte) (ordinal() + 1);
    }

    /** Null for 0 or an id this build does not know. */
    public static MusicKind byId(byte id) {
        MusicKind[] all = values();
        int index = id - 1;
        return index >= 0 && index < all.length ? all[index] : null;
    }

    /** True for the village tracks. */
    public boolean isVillage() {
        return this == VILLAGE || this == VILLAGE_NIGHT;
    }
}
