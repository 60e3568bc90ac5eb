// Stand-in for Minecraft 1.20.1's net.minecraft.core.HolderLookup: a holder getter over one registry.
package net.minecraft.core;

public interface HolderLookup<T> extends HolderGetter<T> {
}
