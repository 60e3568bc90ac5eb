// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.CreativeModeTab: a creative inventory tab.
// (Skeleton made for the Forge event stand-ins; the Minecraft stand-ins fill it.)
package net.minecraft.world.item;

public class CreativeModeTab {
}
