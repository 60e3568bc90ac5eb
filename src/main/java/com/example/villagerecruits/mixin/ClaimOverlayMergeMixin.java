/*
 * Hands both of ClaimRenderer's claim overlay passes to VRClaimMapRenderer. Each hook runs at the
 * head, forwards its arguments with a flag (true for the normal overlay, false for the transparent
 * one), and cancels the original only when render returns true. A false return lets ClaimRenderer
 * draw as usual.
 */
package com.example.villagerecruits.mixin;

import com.example.villagerecruits.client.render.VRClaimMapRenderer;
import com.talhanation.recruits.client.gui.worldmap.claim.ClaimRenderer;
import com.talhanation.recruits.world.RecruitsClaim;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ClaimRenderer.class, remap = false)
public abstract class ClaimOverlayMergeMixin {

    @Inject(
            method = "renderClaimsOverlay",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void vr$mergedOverlay(GuiGraphics guiGraphics, RecruitsClaim selectedClaim,
                                         double offsetX, double offsetZ, double scale,
                                         CallbackInfo ci) {
        // A true return skips ClaimRenderer's own drawing for this call.
        if (VRClaimMapRenderer.render(guiGraphics, selectedClaim, offsetX, offsetZ, scale, true)) {
            ci.cancel();
        }
    }

    @Inject(
            method = "renderClaimsOverlayTransparent",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void vr$mergedOverlayTransparent(GuiGraphics guiGraphics, RecruitsClaim selectedClaim,
                                                    double offsetX, double offsetZ, double scale,
                                                    CallbackInfo ci) {
        if (VRClaimMapRenderer.render(guiGraphics, selectedClaim, offsetX, offsetZ, scale, false)) {
            ci.cancel();
        }
    }
}
