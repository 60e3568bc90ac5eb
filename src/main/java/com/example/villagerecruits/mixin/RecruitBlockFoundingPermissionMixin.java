/*
 * Runs when a block is removed on the server, and clears the founding entry stored in
 * VillageFoundingData for the position of a recruit block that is taken away. It reacts to other
 * blocks, and to updates that the m_60713_ check treats as the same block, by returning early.
 */
package com.example.villagerecruits.mixin;

import com.example.villagerecruits.data.VillageFoundingData;
import com.talhanation.recruits.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Forget a village's founding permission together with its block. */
@Mixin(BlockBehaviour.class)
public abstract class RecruitBlockFoundingPermissionMixin {

    @Inject(method = {"onRemove", "m_6810_"},
            at = @At("HEAD"), remap = false)
    private void villageRecruits$forgetFounding(BlockState state, Level world,
                                                BlockPos pos, BlockState newState,
                                                boolean isMoving, CallbackInfo ci) {
        // Client-side removals are ignored, since VillageFoundingData is fetched per ServerLevel.
        if (!(world instanceof ServerLevel level)) return;
        // There are two early exits: the old state passes m_60713_ against the new state's block,
        // or it fails m_60713_ against the recruit block. Only a recruit block changing into a
        // different block gets past.
        if (state.m_60713_(newState.m_60734_())
                || !state.m_60713_((Block) ModBlocks.RECRUIT_BLOCK.get())) return;
        // The entry is keyed by position alone.
        VillageFoundingData.get(level).remove(pos);
    }
}
