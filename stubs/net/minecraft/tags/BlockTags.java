// Stand-in for Minecraft 1.20.1's net.minecraft.tags.BlockTags: the vanilla block tags the mod names. No data pack
// fills them here, so they start empty.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BlockTags {
    public static final TagKey<Block> f_13029_ = TagKey.create(Registries.f_256747_, new ResourceLocation("tag_13029"));
    public static final TagKey<Block> f_13032_ = TagKey.create(Registries.f_256747_, new ResourceLocation("tag_13032"));
    public static final TagKey<Block> f_13035_ = TagKey.create(Registries.f_256747_, new ResourceLocation("tag_13035"));
    public static final TagKey<Block> f_13036_ = TagKey.create(Registries.f_256747_, new ResourceLocation("tag_13036"));
    public static final TagKey<Block> f_13038_ = TagKey.create(Registries.f_256747_, new ResourceLocation("tag_13038"));
    public static final TagKey<Block> f_13039_ = TagKey.create(Registries.f_256747_, new ResourceLocation("tag_13039"));
    public static final TagKey<Block> f_13055_ = TagKey.create(Registries.f_256747_, new ResourceLocation("tag_13055"));
    public static final TagKey<Block> f_13061_ = TagKey.create(Registries.f_256747_, new ResourceLocation("tag_13061"));
    public static final TagKey<Block> f_13070_ = TagKey.create(Registries.f_256747_, new ResourceLocation("tag_13070"));
    public static final TagKey<Block> f_13073_ = TagKey.create(Registries.f_256747_, new ResourceLocation("tag_13073"));
    public static final TagKey<Block> f_13076_ = TagKey.create(Registries.f_256747_, new ResourceLocation("tag_13076"));
    public static final TagKey<Block> f_13089_ = TagKey.create(Registries.f_256747_, new ResourceLocation("tag_13089"));
    public static final TagKey<Block> f_13090_ = TagKey.create(Registries.f_256747_, new ResourceLocation("tag_13090"));
    public static final TagKey<Block> f_13091_ = TagKey.create(Registries.f_256747_, new ResourceLocation("tag_13091"));
    public static final TagKey<Block> f_13103_ = TagKey.create(Registries.f_256747_, new ResourceLocation("tag_13103"));
    public static final TagKey<Block> f_13106_ = TagKey.create(Registries.f_256747_, new ResourceLocation("tag_13106"));
    public static final TagKey<Block> f_144274_ = TagKey.create(Registries.f_256747_, new ResourceLocation("tag_144274"));
    public static final TagKey<Block> f_198156_ = TagKey.create(Registries.f_256747_, new ResourceLocation("tag_198156"));
}
