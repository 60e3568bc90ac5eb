// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.Property: a named block state property.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    /**
     * Properties compare by identity here; the game compares them by name and value type.
     */
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() { return name; }

    public Collection<T> getPossibleValues() { return values; }

    @Override
    public String toString() { return name; }
}
