package com.example.villagerecruits.intel;

/**
 * What one faction knows of one village, in rising order: the ordinal is the ranking the leader
 * panel compares, and the index the save stores.
 */
public enum IntelState
{
    UNKNOWN,
    SUSPECTED,
    SCOUTING,
    KNOWN;

    public int index()
    {
        return ordinal();
    }

    /** The state saved under this index; UNKNOWN for an index no state has. */
    public static IntelState fromIndex(int index)
    {
        IntelState[] all = values();
        return index >= 0 && index < all.length ? all[index] : UNKNOWN;
    }
}
