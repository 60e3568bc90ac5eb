// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.village.poi.PoiTypes: the point-of-interest kinds the
// mod asks about, with their holders.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class PoiTypes {
    private static final ResourceKey<Registry<PoiType>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("point_of_interest_type"));

    /** home (a bed) */
    public static final ResourceKey<PoiType> f_218060_ = ResourceKey.m_135785_(REGISTRY, new ResourceLocation("home"));

    /** The holder of the home kind (a bed is held by one villager). */
    public static final Holder<PoiType> HOME = new Holder.Reference<>(f_218060_, new PoiType(1));
}
