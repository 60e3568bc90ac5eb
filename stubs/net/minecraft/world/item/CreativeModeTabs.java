// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.CreativeModeTabs: the keys of the creative tabs.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    private static final ResourceKey<Registry<CreativeModeTab>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("creative_mode_tab"));

    /** functional_blocks */
    public static final ResourceKey<CreativeModeTab> f_256791_ = ResourceKey.m_135785_(REGISTRY, new ResourceLocation("functional_blocks"));
}
