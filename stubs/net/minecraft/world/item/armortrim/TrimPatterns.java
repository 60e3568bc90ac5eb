// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.armortrim.TrimPatterns: the key of the trim pattern the mod
// uses.
package net.minecraft.world.item.armortrim;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class TrimPatterns {
    /** sentry */
    public static final ResourceKey<TrimPattern> f_265866_ = ResourceKey.m_135785_(Registries.f_266063_, new ResourceLocation("sentry"));
}
