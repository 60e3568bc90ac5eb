// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.DirectionProperty: a facing property.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

public class DirectionProperty extends Property<Direction> {
    private DirectionProperty(String name, List<Direction> values) {
        super(name, values);
    }

    public static DirectionProperty horizontal(String name) {
        // Values run north, south, west, east here; vanilla's horizontal plane orders them north,
        // east, south, west.
        return new DirectionProperty(name, List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
    }
}
