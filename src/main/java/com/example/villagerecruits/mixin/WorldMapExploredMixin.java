/*
 * Forces isChunkExplored to answer true for chunks that ScoutedFog reports as revealed, and
 * otherwise leaves the map cache's own check to decide.
 */
package com.example.villagerecruits.mixin;

import com.example.villagerecruits.client.ScoutedFog;
import com.talhanation.recruits.client.gui.worldmap.storage.WorldMapCacheManager;

import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Treats chunks revealed by {@code ScoutedFog} as explored, so the world map
 * draws them even if nobody walked there.
 */
@Mixin(value = WorldMapCacheManager.class, remap = false)
public abstract class WorldMapExploredMixin {

    @Inject(method = "isChunkExplored", at = @At("HEAD"), cancellable = true,
            remap = false)
    private void villageRecruits$revealScoutedClaims(ChunkPos chunkPos,
                                                     CallbackInfoReturnable<Boolean> cir) {
        // A null chunk position goes straight to the upstream method.
        if (chunkPos == null) return;
        // Only a positive answer is forced. A chunk that is not revealed can still count as
        // explored through the upstream check, because this hook never turns a true into false.
        if (ScoutedFog.isRevealed(chunkPos.f_45578_, chunkPos.f_45579_)) {
            cir.setReturnValue(true);
        }
    }
}
