// Stand-in for Minecraft 1.20.1's net.minecraft.core.Vec3i: an immutable integer triple.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i f_123288_ = new Vec3i(0, 0, 0);
    protected int x;
    protected int y;
    protected int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123341_() { return x; }
    public int m_123342_() { return y; }
    public int m_123343_() { return z; }

    public double m_123331_(Vec3i o) {
        double dx = x - o.m_123341_(), dy = y - o.m_123342_(), dz = z - o.m_123343_();
        return dx * dx + dy * dy + dz * dz;
    }

    /** distSqr, as the mapped name some callers use */
    public double distSqr(Vec3i o) { return m_123331_(o); }

    public String m_123344_() { return x + ", " + y + ", " + z; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3i v)) return false;
        return x == v.m_123341_() && y == v.m_123342_() && z == v.m_123343_();
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override
    public int compareTo(Vec3i o) {
        if (y != o.m_123342_()) return y - o.m_123342_();
        if (z != o.m_123343_()) return z - o.m_123343_();
        return x - o.m_123341_();
    }

    /**
     * Prints [x, y, z] here; the game's Vec3i prints a field listing such as BlockPos{x=1, y=2,
     * z=3}.
     */
    @Override
    public String toString() { return "[" + x + ", " + y + ", " + z + "]"; }
}
