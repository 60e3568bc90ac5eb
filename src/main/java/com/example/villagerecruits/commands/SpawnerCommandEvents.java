package com.example.villagerecruits.commands;

import com.example.villagerecruits.ModBlocks;
import com.example.villagerecruits.blocks.SkySpawnerBlockEntity;
import com.example.villagerecruits.blocks.TowerSpawnerBlockEntity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * A tower or sky spawner placed by hand is a manual placement, not a natural
 * village spawn: without the mark a tower spawner defaults to "natural" (queued for
 * remote activation, gated by naturalVillagesEnabled).
 */
public class SpawnerCommandEvents {

    @SubscribeEvent
    public void onSpawnerPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof Level level) || level.f_46443_) return;
        Block block = event.getPlacedBlock().m_60734_();
        if (block == ModBlocks.TOWER_SPAWNER.get()) {
            TowerSpawnerBlockEntity.markManualPlacement(level, event.getPos());
        } else if (block == ModBlocks.SKY_SPAWNER.get()) {
            SkySpawnerBlockEntity.markManualPlacement(level, event.getPos());
        }
    }
}
