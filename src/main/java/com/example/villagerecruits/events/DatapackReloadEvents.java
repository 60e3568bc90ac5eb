package com.example.villagerecruits.events;

import com.example.villagerecruits.armory.auto.GearCatalog;
import com.example.villagerecruits.armory.cost.ArmoryPricing;
import com.example.villagerecruits.special.datapack.InGameFactionPack;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.datapack.InGameTechPack;
import com.example.villagerecruits.technology.datapack.TechUnlocks;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * On every data pack (re)load, drops the caches built from pack data, so prices,
 * unlocks, the gear catalogue and the converted structures are read again from the new packs, and reads the special
 * factions and technologies of the world's in-game pack again (also when the server starts).
 */
public class DatapackReloadEvents {

    @SubscribeEvent
    public void onAddReloadListeners(AddReloadListenerEvent event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) loadWorldPack(server); // null on the first load, before the server exists
        ArmoryPricing.clear();
        TechUnlocks.clear();
        GearCatalog.invalidate();
        WorkerStructureProvider.clearConvertedCache();
        TechAccess.invalidateAdminCache();
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        loadWorldPack(event.getServer());
    }

    private static void loadWorldPack(MinecraftServer server) {
        InGameFactionPack.load(server);
        InGameTechPack.load(server);
    }
}
