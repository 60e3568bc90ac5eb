// Stand-in for Minecraft 1.20.1's net.minecraft.tags.BiomeTags: the vanilla biome tags the mod names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public class BiomeTags {
    public static final TagKey<Biome> f_207603_ = TagKey.create(Registries.f_256952_, new ResourceLocation("is_ocean"));
}
