// Stand-in for Forge's net.minecraftforge.common.Tags: Forge's common tags (the item tags the code names).
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/**
 * Only two of Forge's many common tags exist in this stub.
 */
public class Tags {
    public static class Blocks {
        public static final TagKey<net.minecraft.world.level.block.Block> ORES = net.minecraft.tags.TagKey.create(
                net.minecraft.core.registries.Registries.f_256747_, new ResourceLocation("forge", "ores"));
    }

    public static class Items {
        public static final TagKey<Item> INGOTS = ItemTags.create(new ResourceLocation("forge", "ingots"));
    }
}
