// Stand-in for Minecraft 1.20.1's net.minecraft.util.Unit: the one-value type.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
