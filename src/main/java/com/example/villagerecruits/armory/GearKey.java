package com.example.villagerecruits.armory;

/**
 * The page a gear set is authored on: troop class, troop kind and gear tier
 * (1 to 3). Encodes to {@code RANK|KIND|tier}, the string saves and packets
 * carry.
 */
public record GearKey(TroopClass rank, TroopKind kind, int tier) {

    public GearKey {
        tier = clampTier(tier);
    }

    /** A tier clamped into the valid key range 1..3. */
    public static int clampTier(int tier) {
        return Math.max(1, Math.min(3, tier));
    }

    public String encode() {
        return rank.name() + "|" + kind.name() + "|" + tier;
    }

    /** The key a string names, or null when it does not parse. */
    public static GearKey decode(String s) {
        if (s == null || s.isBlank()) return null;
        String[] parts = s.trim().split("\\|");
        if (parts.length != 3) return null;
        TroopClass rank = TroopClass.byName(parts[0]);
        TroopKind kind = TroopKind.byName(parts[1]);
        if (rank == null || kind == null) return null;
        try {
            return new GearKey(rank, kind, Integer.parseInt(parts[2].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
