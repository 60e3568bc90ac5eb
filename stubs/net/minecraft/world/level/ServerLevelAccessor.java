// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ServerLevelAccessor: a level accessor on the server.
// (Skeleton made for the Forge event stand-ins; the Minecraft stand-ins fill it.)
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelAccessor {
}
