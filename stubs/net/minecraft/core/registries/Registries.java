// Stand-in for Minecraft 1.20.1's net.minecraft.core.registries.Registries: the keys of the game's registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.armortrim.TrimMaterial;
import net.minecraft.world.item.armortrim.TrimPattern;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.material.Fluid;

/**
 * Only nine of the game's registry keys are declared in this stub, while the game's Registries
 * declares many more, so any other key is absent here.
 */
public class Registries {
    public static final ResourceKey<Registry<Level>> f_256858_ = key("dimension");
    /** block */
    public static final ResourceKey<Registry<Block>> f_256747_ = key("block");
    /** fluid */
    public static final ResourceKey<Registry<Fluid>> f_256808_ = key("fluid");
    /** item */
    public static final ResourceKey<Registry<net.minecraft.world.item.Item>> f_256913_ = key("item");
    /** worldgen/biome */
    public static final ResourceKey<Registry<Biome>> f_256952_ = key("worldgen/biome");
    /** banner_pattern */
    public static final ResourceKey<Registry<BannerPattern>> f_256878_ = key("banner_pattern");
    /** worldgen/structure_set */
    public static final ResourceKey<Registry<StructureSet>> f_256998_ = key("worldgen/structure_set");
    /** trim_material */
    public static final ResourceKey<Registry<TrimMaterial>> f_266076_ = key("trim_material");
    /** trim_pattern */
    public static final ResourceKey<Registry<TrimPattern>> f_266063_ = key("trim_pattern");

    private static <T> ResourceKey<Registry<T>> key(String name) { return ResourceKey.m_135788_(new ResourceLocation(name)); }
}
