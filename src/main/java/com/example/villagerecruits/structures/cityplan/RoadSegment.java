package com.example.villagerecruits.structures.cityplan;

import net.minecraft.core.BlockPos;

/**
 * One straight street of a {@link CityPlan}, from {@code a} (its junction with
 * the parent, or the centre) to the tip {@code b}, along one axis.
 */
public class RoadSegment {

    public BlockPos a, b;
    public boolean primary;
    /** Index of the parent street in {@link CityPlan#roads}; -1 for streets out of the centre. */
    public int parentIndex = -1;

    public boolean built;
    /** True once the whole length has been laid. */
    public boolean laidComplete;
    /** A laid plan for this street is still queued or being placed. */
    public boolean placePending;
    /** Laid reach in blocks from {@code a}; -1 when unknown. */
    public int reach = -1;
    /** Road deck y per column from {@code a}, as laid; Integer.MIN_VALUE where not laid. */
    public int[] laidY;
    /** Shift of the whole street after planning. */
    public int slideX, slideZ;
    /** Blocks the tip was lengthened past its planned end. */
    public int tipExtend;

    public RoadSegment(BlockPos a, BlockPos b, boolean primary) {
        this.a = a;
        this.b = b;
        this.primary = primary;
    }

    /** Chebyshev length from a to b. */
    private int length() {
        if (a == null || b == null) return 0;
        return Math.max(Math.abs(b.m_123341_() - a.m_123341_()), Math.abs(b.m_123343_() - a.m_123343_()));
    }

    /** How far from {@code a} the street can be walked: all of it once laid complete, else the laid reach. */
    public int walkableLen() {
        if (laidComplete) return length();
        return Math.max(0, Math.min(reach, length()));
    }

    /** The deck y laid at column {@code i} from {@code a}, or Integer.MIN_VALUE when none was recorded. */
    public int declaredY(int i) {
        if (laidY == null || i < 0 || i >= laidY.length) return Integer.MIN_VALUE;
        return laidY[i];
    }

    /** Start as planned, before slide. */
    public BlockPos plannedA() {
        return a == null ? null : a.m_7918_(-slideX, 0, -slideZ);
    }

    /** Tip as planned, before slide and tip extension. */
    public BlockPos plannedB() {
        if (b == null) return null;
        int ex = 0, ez = 0;
        if (a != null && tipExtend != 0) {
            ex = Integer.signum(b.m_123341_() - a.m_123341_()) * tipExtend;
            ez = Integer.signum(b.m_123343_() - a.m_123343_()) * tipExtend;
        }
        return b.m_7918_(-slideX - ex, 0, -slideZ - ez);
    }
}
