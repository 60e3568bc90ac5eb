/*
 * Lets hire run on a group whose disband context has its disband flag set, with that context
 * detached, and puts it back if hire returns false. The two fields carry the group and its context
 * from the HEAD hook to the RETURN hook of the same call. They are cleared at RETURN whether the
 * hire succeeded or not.
 */
package com.example.villagerecruits.mixin;

import com.talhanation.recruits.world.RecruitsGroup;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.talhanation.recruits.entities.AbstractRecruitEntity")
public abstract class RecruitHireDisbandedGroupMixin {

    /**
     * Non-null only between a HEAD that detached a context and the matching RETURN; null means
     * RETURN has nothing to undo.
     */
    @Unique
    private RecruitsGroup vr$reusedDisbandedGroup;
    @Unique
    private RecruitsGroup.DisbandContext vr$pendingDisbandContext;

    /** Hides a disbanded group's disband context for the duration of hire();
     *  if the hire fails, the context is put back on the group afterwards. */
    @Inject(method = "hire", at = @At("HEAD"), remap = false)
    private void vr$retireStaleDisbandBeforeHire(Player recruiter, RecruitsGroup group,
                                                 boolean checkTeam,
                                                 CallbackInfoReturnable<Boolean> cir) {
        // A null group, a group with no context, or a context whose disband flag is false goes to
        // hire untouched, and the fields stay null.
        if (group != null && group.disbandContext != null && group.disbandContext.disband) {
            vr$reusedDisbandedGroup = group;
            vr$pendingDisbandContext = group.disbandContext;
            group.setDisbandContext(null);
        }
    }

    @Inject(method = "hire", at = @At("RETURN"), remap = false)
    private void vr$restoreDisbandAfterFailedHire(Player recruiter, RecruitsGroup group,
                                                  boolean checkTeam,
                                                  CallbackInfoReturnable<Boolean> cir) {
        if (vr$reusedDisbandedGroup == null) return;
        // After a successful hire the detached context stays off the group. Only a false return
        // restores the saved context.
        if (!cir.getReturnValueZ()) {
            vr$reusedDisbandedGroup.setDisbandContext(vr$pendingDisbandContext);
        }
        // Both fields are reset on every return, so a later hire on the same recruit cannot
        // restore a context from an earlier call.
        vr$reusedDisbandedGroup = null;
        vr$pendingDisbandContext = null;
    }
}
