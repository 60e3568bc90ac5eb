// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.placement.StructurePlacement: how a
// structure set spreads its starts over the world (the kind a StructureSet holds).
package net.minecraft.world.level.levelgen.structure.placement;

public abstract class StructurePlacement {
}
