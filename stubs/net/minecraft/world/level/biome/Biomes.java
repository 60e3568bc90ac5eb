// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Biomes: the keys of the vanilla biomes the mod names.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Biomes {
    public static final ResourceKey<Biome> f_48203_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("biome_48203"));
    public static final ResourceKey<Biome> f_48159_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("biome_48159"));
}
