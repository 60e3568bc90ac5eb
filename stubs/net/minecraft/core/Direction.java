// Stand-in for Minecraft 1.20.1's net.minecraft.core.Direction: the six block faces with their steps.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

/**
 * Holds only each face's step, name and horizontal index, none of Minecraft's axis, 3D index or
 * rotation helpers.
 */
public enum Direction {
    DOWN(0, -1, 0, "down", -1),
    UP(0, 1, 0, "up", -1),
    NORTH(0, 0, -1, "north", 2),
    SOUTH(0, 0, 1, "south", 0),
    WEST(-1, 0, 0, "west", 1),
    EAST(1, 0, 0, "east", 3);

    final int dx, dy, dz;
    private final String name;
    private final int data2d;

    Direction(int dx, int dy, int dz, String name, int data2d) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.name = name;
        this.data2d = data2d;
    }

    /** Horizontal index: south 0, west 1, north 2, east 3 (-1 for up/down). */
    public int m_122416_() { return data2d; }

    public static Direction m_122407_(int data2d) {
        int i = Math.abs(data2d % 4);
        for (Direction d : values()) if (d.data2d == i) return d;
        return SOUTH;
    }

    /** The direction of that name, or null. */
    public static Direction m_122402_(String name) {
        for (Direction d : values()) if (d.name.equals(name)) return d;
        return null;
    }

    public Direction m_122424_() {
        switch (this) {
            case DOWN: return UP;
            case UP: return DOWN;
            case NORTH: return SOUTH;
            case SOUTH: return NORTH;
            case WEST: return EAST;
            default: return WEST;
        }
    }

    /** Turned a quarter clockwise seen from above (north, east, south, west). */
    public Direction m_122427_() {
        switch (this) {
            case NORTH: return EAST;
            case EAST: return SOUTH;
            case SOUTH: return WEST;
            case WEST: return NORTH;
            default: throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        }
    }

    @Override
    public String toString() { return name; }

    /**
     * Only HORIZONTAL exists in this stub, while Minecraft's Plane also has VERTICAL, which
     * iterates up and down.
     */
    public enum Plane implements Iterable<Direction> {
        HORIZONTAL;

        @Override
        public Iterator<Direction> iterator() { return List.of(NORTH, EAST, SOUTH, WEST).iterator(); }
    }
}
