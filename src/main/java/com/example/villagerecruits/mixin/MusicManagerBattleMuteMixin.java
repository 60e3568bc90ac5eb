/*
 * Cancels the music manager's tick at its head whenever VRMusicClient.suppressesVanillaMusic
 * returns true. Otherwise ticking proceeds unchanged.
 */
package com.example.villagerecruits.mixin;

import com.example.villagerecruits.client.sound.VRMusicClient;

import net.minecraft.client.sounds.MusicManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MusicManager.class)
public class MusicManagerBattleMuteMixin {

    @Inject(
            method = {"m_120183_", "tick"},
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void vr$holdMusicDuringBattle(CallbackInfo ci) {
        if (VRMusicClient.suppressesVanillaMusic()) {
            ci.cancel();
        }
    }
}
