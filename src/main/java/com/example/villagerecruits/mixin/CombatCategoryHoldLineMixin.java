/*
 * Calls VRHoldLineButton.install after CombatCategory.createButtons finishes, adding a hold-line
 * button to the command screen with the same screen, position and groups.
 */
package com.example.villagerecruits.mixin;

import com.example.villagerecruits.client.VRHoldLineButton;
import com.talhanation.recruits.client.gui.CommandScreen;
import com.talhanation.recruits.client.gui.commandscreen.CombatCategory;
import com.talhanation.recruits.world.RecruitsGroup;

import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CombatCategory.class, remap = false)
public abstract class CombatCategoryHoldLineMixin {

    /**
     * At TAIL the stock buttons have already been created; the player argument is not passed on.
     */
    @Inject(method = "createButtons", at = @At("TAIL"), remap = false)
    private void vr$addHoldLineButton(CommandScreen commandScreen, int x, int y,
                                      List<RecruitsGroup> groups, Player player,
                                      CallbackInfo ci) {
        VRHoldLineButton.install(commandScreen, x, y, groups);
    }
}
