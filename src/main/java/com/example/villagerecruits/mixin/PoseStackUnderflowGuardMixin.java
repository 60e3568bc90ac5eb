/*
 * Counts the poses on each PoseStack and refuses any pop that would remove the last one. The depth
 * starts at 1, rises after each push and falls before each allowed pop. A pop at depth 1 or less
 * is cancelled instead. Only the first refusal is logged, because the warned flag is static.
 */
package com.example.villagerecruits.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PoseStack.class)
public abstract class PoseStackUnderflowGuardMixin {

    @Unique
    private static final Logger VR_LOG = LogUtils.getLogger();

    @Unique
    private static boolean vr$warned;

    /**
     * Per-instance counter; 1 stands for the base pose the stack holds before any push.
     */
    @Unique
    private int vr$poseDepth = 1;

    @Inject(method = {"m_85836_", "pushPose"}, at = @At("RETURN"), remap = false)
    private void vr$afterPush(CallbackInfo ci) {
        this.vr$poseDepth++;
    }

    @Inject(method = {"m_85849_", "popPose"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void vr$beforePop(CallbackInfo ci) {
        if (this.vr$poseDepth <= 1) {
            if (!vr$warned) {
                vr$warned = true;
                VR_LOG.warn("[Village Recruits/Compat] Prevented a renderer from popping the final PoseStack pose; check ImmediatelyFast hud_batching and other client rendering optimizers");
            }
            ci.cancel();
            return;
        }
        // Decremented only when the pop goes ahead, so cancelled pops leave the count in step with
        // the stack.
        this.vr$poseDepth--;
    }
}
