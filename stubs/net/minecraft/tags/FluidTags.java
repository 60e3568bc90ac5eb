// Stand-in for Minecraft 1.20.1's net.minecraft.tags.FluidTags: the vanilla fluid tags the mod names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public class FluidTags {
    public static final TagKey<Fluid> f_13131_ = TagKey.create(Registries.f_256808_, new ResourceLocation("water"));
}
