// Stand-in for Minecraft 1.20.1's net.minecraft.tags.BlockTags: the vanilla block tags the mod names, under their
// vanilla ids; Blocks puts in their vanilla members, as the game's own data pack lists them.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * The game's BlockTags declares many more tags than these. Here a tag holds only what code adds to
 * its key, not what loaded data packs list.
 */
public class BlockTags {
    /** sand */
    public static final TagKey<Block> f_13029_ = TagKey.create(Registries.f_256747_, new ResourceLocation("sand"));
    /** walls */
    public static final TagKey<Block> f_13032_ = TagKey.create(Registries.f_256747_, new ResourceLocation("walls"));
    /** leaves */
    public static final TagKey<Block> f_13035_ = TagKey.create(Registries.f_256747_, new ResourceLocation("leaves"));
    /** trapdoors */
    public static final TagKey<Block> f_13036_ = TagKey.create(Registries.f_256747_, new ResourceLocation("trapdoors"));
    /** beds */
    public static final TagKey<Block> f_13038_ = TagKey.create(Registries.f_256747_, new ResourceLocation("beds"));
    /** fences */
    public static final TagKey<Block> f_13039_ = TagKey.create(Registries.f_256747_, new ResourceLocation("fences"));
    /** fence_gates */
    public static final TagKey<Block> f_13055_ = TagKey.create(Registries.f_256747_, new ResourceLocation("fence_gates"));
    /** base_stone_overworld */
    public static final TagKey<Block> f_13061_ = TagKey.create(Registries.f_256747_, new ResourceLocation("base_stone_overworld"));
    /** wither_immune */
    public static final TagKey<Block> f_13070_ = TagKey.create(Registries.f_256747_, new ResourceLocation("wither_immune"));
    /** crops */
    public static final TagKey<Block> f_13073_ = TagKey.create(Registries.f_256747_, new ResourceLocation("crops"));
    /** fire */
    public static final TagKey<Block> f_13076_ = TagKey.create(Registries.f_256747_, new ResourceLocation("fire"));
    /** wool */
    public static final TagKey<Block> f_13089_ = TagKey.create(Registries.f_256747_, new ResourceLocation("wool"));
    /** planks */
    public static final TagKey<Block> f_13090_ = TagKey.create(Registries.f_256747_, new ResourceLocation("planks"));
    /** stone_bricks */
    public static final TagKey<Block> f_13091_ = TagKey.create(Registries.f_256747_, new ResourceLocation("stone_bricks"));
    /** doors */
    public static final TagKey<Block> f_13103_ = TagKey.create(Registries.f_256747_, new ResourceLocation("doors"));
    /** logs */
    public static final TagKey<Block> f_13106_ = TagKey.create(Registries.f_256747_, new ResourceLocation("logs"));
    /** dirt */
    public static final TagKey<Block> f_144274_ = TagKey.create(Registries.f_256747_, new ResourceLocation("dirt"));
    /** terracotta */
    public static final TagKey<Block> f_198156_ = TagKey.create(Registries.f_256747_, new ResourceLocation("terracotta"));
}
