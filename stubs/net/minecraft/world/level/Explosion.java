// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Explosion: an explosion in a level.
// (Skeleton made for the Forge event stand-ins; the Minecraft stand-ins fill it.)
package net.minecraft.world.level;

public class Explosion {
}
