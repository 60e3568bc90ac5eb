// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.VillagerType: the biome style of a villager.
package net.minecraft.world.entity.npc;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public record VillagerType(String name) {
    private static final List<String> STYLES = List.of("desert", "jungle", "savanna", "snow", "swamp", "taiga");
    private static final VillagerType PLAINS = new VillagerType("plains");

    /** byBiome: the style whose name the biome's id contains (snowy biomes: snow), else plains. */
    public static VillagerType m_204073_(Holder<Biome> biome) {
        String path = biome == null ? "" : biome.m_203543_().map(k -> k.m_135782_().m_135815_()).orElse("");
        if (path.contains("snowy") || path.contains("frozen") || path.contains("ice")) return new VillagerType("snow");
        for (String s : STYLES) if (path.contains(s)) return new VillagerType(s);
        return PLAINS;
    }

    @Override
    public String toString() { return name; }
}
