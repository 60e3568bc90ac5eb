/*
 * Holds one observer's knowledge of one target center. The identity fields are fixed at
 * construction, and the state, timestamps and garrison estimates are mutable. save and load
 * convert a record to and from an NBT compound under fixed keys.
 */
package com.example.villagerecruits.intel;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class IntelRecord
{
    public final String targetFactionId;

    public final long targetCenterKey;

    public final BlockPos targetCenter;

    public IntelState state = IntelState.SUSPECTED;

    public long lastChange;

    public long knownSince;

    /**
     * -1 means no estimate yet; load restores -1 when the key is absent.
     */
    public int garrisonEstimate = -1;

    /**
     * -1.0 means no estimate yet, restored by load when the key is absent.
     */
    public double strengthEstimate = -1.0;

    public double avgArmor;

    public int firearms;

    public int playersEstimate;

    public IntelRecord(String targetFactionId, long targetCenterKey, BlockPos targetCenter)
    {
        this.targetFactionId = targetFactionId;
        this.targetCenterKey = targetCenterKey;
        this.targetCenter = targetCenter;
    }

    public boolean isKnown()
    {
        return state == IntelState.KNOWN;
    }

    public CompoundTag save()
    {
        CompoundTag t = new CompoundTag();
        // A null target is written as an empty string. load rejects an empty target, so such a
        // record is dropped on reload.
        t.m_128359_("Target", targetFactionId == null ? "" : targetFactionId);
        t.m_128356_("CenterKey", targetCenterKey);
        // targetCenter is dereferenced, so it must be non-null when saving.
        t.m_128405_("X", targetCenter.m_123341_());
        t.m_128405_("Y", targetCenter.m_123342_());
        t.m_128405_("Z", targetCenter.m_123343_());
        // State is stored as its index and restored through IntelState.fromIndex.
        t.m_128405_("State", state.index());
        t.m_128356_("LastChange", lastChange);
        t.m_128356_("KnownSince", knownSince);
        t.m_128405_("Garrison", garrisonEstimate);
        t.m_128347_("Strength", strengthEstimate);
        t.m_128347_("Armor", avgArmor);
        t.m_128405_("Firearms", firearms);
        t.m_128405_("Players", playersEstimate);
        return t;
    }

    public static IntelRecord load(CompoundTag t)
    {
        if (t == null) return null;

        String target = t.m_128461_("Target");
        if (target.isEmpty()) return null;

        IntelRecord r = new IntelRecord(target,
                t.m_128454_("CenterKey"),
                new BlockPos(t.m_128451_("X"), t.m_128451_("Y"), t.m_128451_("Z")));
        r.state = IntelState.fromIndex(t.m_128451_("State"));
        r.lastChange = t.m_128454_("LastChange");
        r.knownSince = t.m_128454_("KnownSince");
        // Garrison and Strength check whether the key is present, so a missing key is told apart
        // from 0. Armor, Firearms and Players simply read as 0 when absent.
        r.garrisonEstimate = t.m_128441_("Garrison") ? t.m_128451_("Garrison") : -1;
        r.strengthEstimate = t.m_128441_("Strength") ? t.m_128459_("Strength") : -1.0;
        r.avgArmor = t.m_128459_("Armor");
        r.firearms = t.m_128451_("Firearms");
        r.playersEstimate = t.m_128451_("Players");
        return r;
    }
}
