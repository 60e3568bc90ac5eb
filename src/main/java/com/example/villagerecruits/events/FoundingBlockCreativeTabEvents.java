/*
 * Registers on the mod event bus and, while creative tab contents are being built, adds
 * ModItems.VILLAGE_FOUNDING_BLOCK to the tab keyed CreativeModeTabs.f_256791_.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.ModItems;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FoundingBlockCreativeTabEvents {
    private FoundingBlockCreativeTabEvents() {
    }

    @SubscribeEvent
    public static void addFoundingBlock(BuildCreativeModeTabContentsEvent event) {
        // Build events for every other tab pass through untouched, so the block appears in this
        // one tab only.
        if (event.getTabKey().equals(CreativeModeTabs.f_256791_)) {
            event.accept(ModItems.VILLAGE_FOUNDING_BLOCK);
        }
    }
}
