// Stand-in for Minecraft 1.20.1's net.minecraft.tags.ItemTags: the vanilla item tags the mod names (Blocks puts in their
// vanilla members), plus Forge's create.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemTags {
    /** wool */
    public static final TagKey<Item> f_13167_ = create(new ResourceLocation("wool"));
    /** planks */
    public static final TagKey<Item> f_13168_ = create(new ResourceLocation("planks"));
    /** logs */
    public static final TagKey<Item> f_13182_ = create(new ResourceLocation("logs"));
    /** axes */
    public static final TagKey<Item> f_271207_ = create(new ResourceLocation("axes"));

    public static TagKey<Item> create(ResourceLocation id) { return TagKey.create(Registries.f_256913_, id); }
}
