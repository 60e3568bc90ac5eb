package com.example.villagerecruits.events;

import com.example.villagerecruits.armory.auto.GearCatalog;
import com.example.villagerecruits.armory.cost.ArmoryPricing;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.datapack.TechUnlocks;

import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * On every data pack (re)load, drops the caches built from pack data, so prices,
 * unlocks and the gear catalogue are read again from the new packs.
 */
public class DatapackReloadEvents {

    @SubscribeEvent
    public void onAddReloadListeners(AddReloadListenerEvent event) {
        ArmoryPricing.clear();
        TechUnlocks.clear();
        GearCatalog.invalidate();
        TechAccess.invalidateAdminCache();
    }
}
