/*
 * Registers the mod's items on a Forge deferred item register under the mod id. There is one
 * custom village-founding item, five plain block items that wrap blocks from ModBlocks, and a
 * custom service marker. Nothing is registered until ITEMS is attached to the mod event bus, and
 * the RegistryObject fields resolve only after that.
 */
package com.example.villagerecruits;

import com.example.villagerecruits.items.ServiceMarkerItem;
import com.example.villagerecruits.items.VillageFoundingBlockItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, VillageRecruitsMod.MODID);

    public static final RegistryObject<Item> VILLAGE_FOUNDING_BLOCK = ITEMS.register("village_founding_block",
            () -> new VillageFoundingBlockItem(new Item.Properties()));

    // BlockItems for the mod's placeable blocks
    public static final RegistryObject<Item> BASIC_VILLAGER_SPAWNER_ITEM = ITEMS.register("basic_villager_spawner",
            () -> new BlockItem(ModBlocks.BASIC_VILLAGER_SPAWNER.get(), new Item.Properties()));

    /**
     * Each supplier calls ModBlocks get() only when the register fires, after blocks exist.
     * Calling get() while this class loads would fail, because the block would not be registered
     * yet.
     */
    public static final RegistryObject<Item> LARGE_LANDING_PAD_ITEM = ITEMS.register("large_landing_pad",
            () -> new BlockItem(ModBlocks.LARGE_LANDING_PAD.get(), new Item.Properties()));

    public static final RegistryObject<Item> LANDING_PAD_ITEM = ITEMS.register("landing_pad",
            () -> new BlockItem(ModBlocks.LANDING_PAD.get(), new Item.Properties()));

    public static final RegistryObject<Item> LAUNCH_MARKER_ITEM = ITEMS.register("launch_marker",
            () -> new BlockItem(ModBlocks.LAUNCH_MARKER.get(), new Item.Properties()));

    public static final RegistryObject<Item> MERCHANT_POST_ITEM = ITEMS.register("merchant_post",
            () -> new BlockItem(ModBlocks.MERCHANT_POST.get(), new Item.Properties()));

    public static final RegistryObject<Item> SERVICE_MARKER = ITEMS.register("service_marker",
            () -> new ServiceMarkerItem(new Item.Properties().m_41487_(1)));
}
