/*
 * Keeps RecruitsClaimManager from registering an active siege on any claim that
 * PlayerClaimRaidManager owns, by cancelling addActiveSiege at its head. Sieges on other claims go
 * through unchanged.
 */
package com.example.villagerecruits.mixin;

import com.example.villagerecruits.claim.PlayerClaimRaidManager;
import com.talhanation.recruits.ClaimEvents;
import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.recruits.world.RecruitsClaimManager;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RecruitsClaimManager.class, remap = false)
public abstract class PlayerClaimRaidManagerGuardMixin {

    @Inject(
            method = "addActiveSiege",
            at = @At("HEAD"),
            cancellable = true
    )
    private void villageRecruits$guardManagedRaid(RecruitsClaim claim, CallbackInfo ci) {
        // The level is taken from ClaimEvents.server via m_129783_. With no server set, level
        // stays null and the siege is added as normal.
        ServerLevel level = ClaimEvents.server == null
                ? null
                : ClaimEvents.server.m_129783_();
        if (claim != null && level != null
                && PlayerClaimRaidManager.ownsClaim(level, claim.getUUID())) {
            ci.cancel();
        }
    }
}
