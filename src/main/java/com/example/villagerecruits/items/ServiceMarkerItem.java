package com.example.villagerecruits.items;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The Service Marker: the tool that registers a landing pad as a service station. It carries
 * the debug stick's glint so it is not mistaken for a plain stick.
 */
public final class ServiceMarkerItem extends Item {

    public ServiceMarkerItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }
}
