/*
 * After claim-update validation returns, passes the accepted claim, together with the stored claim
 * that has the same UUID, to VillageClaimAnchor.preserveOnResize.
 */
package com.example.villagerecruits.mixin;

import com.example.villagerecruits.claim.VillageClaimAnchor;
import com.talhanation.recruits.ClaimEvents;
import com.talhanation.recruits.network.MessageUpdateClaim;
import com.talhanation.recruits.world.RecruitsClaim;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = MessageUpdateClaim.class, remap = false)
public abstract class VillageClaimAnchorMixin {

    /**
     * require = 0 lets the mixin apply without error when validateClaimUpdate cannot be found; the
     * hook then simply never runs.
     */
    @Inject(method = "validateClaimUpdate", at = @At("RETURN"), require = 0)
    private void villageRecruits$keepAnchor(ServerLevel level, ServerPlayer player,
                                            RecruitsClaim updated,
                                            CallbackInfoReturnable<RecruitsClaim> cir) {
        RecruitsClaim accepted = cir.getReturnValue();
        // A rejected update (null return) or a claim manager that is not set skips the step.
        if (accepted == null || ClaimEvents.recruitsClaimManager == null) return;
        // The stored claim is paired with the accepted one by UUID, not by object identity.
        RecruitsClaim current = ClaimEvents.recruitsClaimManager.getClaim(accepted.getUUID());
        VillageClaimAnchor.preserveOnResize(current, accepted);
    }
}
