package com.example.villagerecruits.fog;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * What one player remembers of one village. Mutable: exactly one record exists
 * per (player, village), and seeing it again updates that record.
 */
public final class VillageSighting {

    public final long centerKey;
    public final BlockPos center;

    /** Who held it when this player last saw it. */
    public String factionId;
    /** Headcount when last seen. */
    public int recruitCount;
    /** Whether it was the capital when last seen. */
    public boolean capital;

    /** Game time of the last sighting. */
    public long lastSeen;

    public VillageSighting(long centerKey, BlockPos center, String factionId, int recruitCount,
                           boolean capital, long lastSeen) {
        this.centerKey = centerKey;
        this.center = center;
        this.factionId = factionId;
        this.recruitCount = recruitCount;
        this.capital = capital;
        this.lastSeen = lastSeen;
    }

    /** Forget what you knew, take the new reading. */
    public void refresh(String factionId, int recruitCount, boolean capital, long now) {
        this.factionId = factionId;
        this.recruitCount = recruitCount;
        this.capital = capital;
        this.lastSeen = now;
    }

    /**
     * Update who holds it and whether it is the capital, without touching the
     * headcount or the time of the last sighting.
     */
    public void refreshPolitics(String factionId, boolean capital) {
        this.factionId = factionId;
        this.capital = capital;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128356_("Key", centerKey);
        t.m_128405_("X", center.m_123341_());
        t.m_128405_("Y", center.m_123342_());
        t.m_128405_("Z", center.m_123343_());
        t.m_128359_("Faction", factionId == null ? "" : factionId);
        t.m_128405_("Count", recruitCount);
        t.m_128379_("Capital", capital);
        t.m_128356_("Seen", lastSeen);
        return t;
    }

    public static VillageSighting load(CompoundTag t) {
        if (t == null) {
            return null;
        }
        String faction = t.m_128461_("Faction");
        if (faction.isEmpty()) {
            return null;
        }
        return new VillageSighting(
                t.m_128454_("Key"),
                new BlockPos(t.m_128451_("X"), t.m_128451_("Y"), t.m_128451_("Z")),
                faction,
                t.m_128451_("Count"),
                t.m_128471_("Capital"),
                t.m_128454_("Seen"));
    }
}
