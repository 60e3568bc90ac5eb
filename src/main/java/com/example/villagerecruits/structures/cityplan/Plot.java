package com.example.villagerecruits.structures.cityplan;

import com.example.villagerecruits.economy.materials.FamilyBill;

import net.minecraft.core.BlockPos;

/**
 * One plot of a {@link CityPlan}: where a building goes, how big it is, which
 * street it hangs off and where it joins that street. Also carries the state
 * of an abstract (offline) booking while it is pending.
 */
public class Plot {

    public BlockPos anchor;
    public int width, depth;
    /** Structure key the plan picked for this plot. */
    public String structureKey;
    /** Tie-breaker for build order: lower wins. */
    public int priority;
    /** Street column the plot's connector joins. */
    public BlockPos roadConnect;
    /** Index into {@link CityPlan#roads}; -1 when the plot has no street. */
    public int streetIndex;

    public boolean built;
    public boolean roadBuilt;
    /** Measured footprint of the building actually placed; 0 when not measured. */
    public int builtWidth, builtDepth;
    /** Ground Y of the building actually placed; Integer.MIN_VALUE when not measured. */
    public int builtGroundY = Integer.MIN_VALUE;
    /** Textual production subtype (ProductionSubtype.metaSubtype()); null for non-production plots. */
    public String productionSubtype;

    /** Shifts applied after planning: slide moves anchor and connector, nudge the anchor only. */
    public int slideX, slideZ;
    public int nudgeX, nudgeZ;

    // ---- abstract booking (built offline, placed when the area loads) ----
    public boolean pendingPlacement;
    public String pendingKey;
    public int pendingFacingDeg;
    public String pendingFactionId;
    public int pendingGroundY = Integer.MIN_VALUE;
    public int pendingBlocks;
    public long pendingStartTick;
    public long pendingFinishTick;
    public FamilyBill pendingBill;

    public Plot(BlockPos anchor, int width, int depth, String structureKey, int priority,
                BlockPos roadConnect, int streetIndex) {
        this.anchor = anchor;
        this.width = width;
        this.depth = depth;
        this.structureKey = structureKey;
        this.priority = priority;
        this.roadConnect = roadConnect;
        this.streetIndex = streetIndex;
    }

    /** The anchor as planned, before slide and nudge. */
    public BlockPos plannedAnchor() {
        if (anchor == null) return null;
        return anchor.m_7918_(-slideX - nudgeX, 0, -slideZ - nudgeZ);
    }

    /** The connector as planned, before slide. */
    public BlockPos plannedRoadConnect() {
        if (roadConnect == null) return null;
        return roadConnect.m_7918_(-slideX, 0, -slideZ);
    }

    /** A booking that is still within its build time at {@code now}. */
    public boolean pendingUnderConstruction(long now) {
        return pendingPlacement && now < pendingFinishTick;
    }

    /** Drops the booking once it is placed or handed back. */
    public void clearPending() {
        pendingPlacement = false;
        pendingKey = null;
        pendingFacingDeg = 0;
        pendingFactionId = null;
        pendingGroundY = Integer.MIN_VALUE;
        pendingBlocks = 0;
        pendingStartTick = 0L;
        pendingFinishTick = 0L;
        pendingBill = null;
    }
}
