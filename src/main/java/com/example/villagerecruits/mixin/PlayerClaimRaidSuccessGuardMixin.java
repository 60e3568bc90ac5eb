/*
 * Cancels RecruitsClaim.setSiegeSuccess at its head for claims that PlayerClaimRaidManager owns,
 * so the stock success handling never runs for them. Other claims and a null level go through
 * unchanged.
 */
package com.example.villagerecruits.mixin;

import com.example.villagerecruits.claim.PlayerClaimRaidManager;
import com.talhanation.recruits.world.RecruitsClaim;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RecruitsClaim.class, remap = false)
public abstract class PlayerClaimRaidSuccessGuardMixin {

    @Inject(
            method = "setSiegeSuccess",
            at = @At("HEAD"),
            cancellable = true
    )
    private void villageRecruits$guardManagedRaid(ServerLevel level,
                                                  CallbackInfo ci) {
        // Casting through Object gives the mixin the claim instance it runs on, whose UUID is then
        // checked.
        RecruitsClaim self = (RecruitsClaim) (Object) this;
        if (level != null
                && PlayerClaimRaidManager.ownsClaim(level, self.getUUID())) {
            ci.cancel();
        }
    }
}
