/*
 * Guards Easy Villagers' pickUp handler. At its head,
 * VillageKidnappingProtection.mayPickUpVillager decides whether the player may take the villager;
 * if not, the player is sent a message and pickUp is cancelled.
 */
package com.example.villagerecruits.mixin;

import com.example.villagerecruits.events.VillageKidnappingProtection;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "de.maxhenkel.easyvillagers.events.VillagerEvents", remap = false)
public abstract class EasyVillagersPickupGuardMixin {

    @Inject(
            method = "pickUp",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private static void village_recruits$guardVillageResident(
            Villager villager,
            Player player,
            CallbackInfo ci) {
        if (VillageKidnappingProtection.mayPickUpVillager(villager, player)) {
            return;
        }
        player.m_5661_(
                Component.m_237113_("§cOnly this village's leader can pick up its villagers."),
                true);
        ci.cancel();
    }
}
