// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.SpawnGroupData: data shared by a spawned group.
// (Skeleton made for the Forge event stand-ins; the Minecraft stand-ins fill it.)
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
