// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.village.poi.PoiType: a kind of point of interest and
// how many villagers may hold one at once.
package net.minecraft.world.entity.ai.village.poi;

public record PoiType(int maxTickets) {
}
