// Part of the Workers stand-in (no counterpart by this name): its mod class (mod id workers), which registers the
// worker and work-area entity kinds when the mod loads.
package com.talhanation.workers;

import com.talhanation.workers.init.ModEntityTypes;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(ModEntityTypes.MOD_ID)
public class WorkersMod {
    public WorkersMod(FMLJavaModLoadingContext context) {
        ModEntityTypes.ENTITY_TYPES.register(context.getModEventBus());
    }
}
