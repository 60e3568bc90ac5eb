/*
 * Data carriers for map markers. Marker describes a faction location with a relation code, recruit
 * counts, a capital flag and staleness, and nested records describe armies, convoys, troop
 * columns, battles and scouts. The three shorter Marker constructors all delegate to the
 * eight-argument one. They default armySendable to 0 and capital and stale to false, and also
 * secondsSinceSeen to 0 where they do not take it.
 */
package com.example.villagerecruits.network;

import net.minecraft.core.BlockPos;

public class Marker {
    /**
     * Byte codes for the relation fields.
     */
    public static final byte REL_OWN = 0, REL_ENEMY = 1, REL_NEUTRAL = 2, REL_ALLY = 3;

    public final BlockPos center;
    public final String factionId;
    public final int recruitCount;
    public final int armySendable;
    public final byte relation;
    public final boolean capital;
    public final boolean stale;
    public final int secondsSinceSeen;

    public Marker(BlockPos center, String factionId, int recruitCount, byte relation) {
        this(center, factionId, recruitCount, 0, relation, false, false, 0);
    }

    public Marker(BlockPos center, String factionId, int recruitCount, byte relation, boolean capital) {
        this(center, factionId, recruitCount, 0, relation, capital, false, 0);
    }

    public Marker(BlockPos center, String factionId, int recruitCount, byte relation, boolean capital, boolean stale, int secondsSinceSeen) {
        this(center, factionId, recruitCount, 0, relation, capital, stale, secondsSinceSeen);
    }

    /**
     * Only armySendable is adjusted here: a negative value becomes 0, while a negative
     * recruitCount or secondsSinceSeen is stored unchanged.
     */
    public Marker(BlockPos center, String factionId, int recruitCount, int armySendable, byte relation, boolean capital, boolean stale, int secondsSinceSeen) {
        this.center = center;
        this.factionId = factionId;
        this.recruitCount = recruitCount;
        this.armySendable = Math.max(0, armySendable);
        this.relation = relation;
        this.capital = capital;
        this.stale = stale;
        this.secondsSinceSeen = secondsSinceSeen;
    }

    /**
     * Like the other records below, it stores its components exactly as given, without the
     * clamping Marker applies to armySendable.
     */
    public record ArmyMarker(BlockPos at, String ownerFactionId, String targetFactionId, BlockPos origin,
                             int men, int reinforcements, int provisions, int progress,
                             byte relation, String state) {}

    public record ConvoyMarker(BlockPos at, String ownerFactionId, String destFactionId, BlockPos destination,
                               String cargo, int guards, int progress, byte relation,
                               boolean owned, boolean escorted, boolean air, int fuelPct) {}

    public record ColumnMarker(BlockPos at, String ownerFactionId, String hostFactionId, BlockPos destination,
                                int men, int progress, byte relation, boolean owned, boolean loan) {}

    /**
     * Holds both current and starting troop counts for each side of a battle.
     */
    public record BattleMarker(BlockPos site, String attackerFactionId, String defenderFactionId,
                               boolean battlefield, boolean siege, int attackers, int defenders,
                               int attackersStart, int defendersStart,
                               boolean attackersRouted, boolean defendersRouted, boolean armour) {}

    public record ScoutMarker(BlockPos at, String ownerFactionId, String targetFactionId,
                              int men, int provisions, int progress, byte relation, boolean returning) {}
}
