// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.Structure: a generated structure type.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
