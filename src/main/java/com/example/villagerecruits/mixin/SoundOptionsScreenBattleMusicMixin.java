package com.example.villagerecruits.mixin;

import com.example.villagerecruits.client.sound.VRSoundOptions;

import java.util.Arrays;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.SoundOptionsScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the mod's sound sliders to the sound options screen — see
 * {@link VRSoundOptions}.
 *
 * The RETURN injection appends them to the array returned by
 * {@code getAllSoundOptionsExceptMaster}; if that did not happen, the TAIL
 * injection on {@code init} appends them to the screen's options list instead.
 * Each path logs which one added the sliders.
 */
@Mixin(SoundOptionsScreen.class)
public class SoundOptionsScreenBattleMusicMixin {

    @Inject(method = {"m_246998_", "getAllSoundOptionsExceptMaster"},
            at = @At("RETURN"), cancellable = true, remap = false)
    private void vr$addMusicSliders(CallbackInfoReturnable<OptionInstance<?>[]> cir) {
        OptionInstance<?>[] vanilla = cir.getReturnValue();
        if (vanilla == null) return;
        OptionInstance<?>[] extra = VRSoundOptions.all();
        OptionInstance<?>[] merged = Arrays.copyOf(vanilla, vanilla.length + extra.length);
        System.arraycopy(extra, 0, merged, vanilla.length, extra.length);
        cir.setReturnValue(merged);
        // Record and log that this path added the sliders.
        VRSoundOptions.markInstalled();
        VRSoundOptions.report("with the other volume sliders");
    }

    @Inject(method = {"m_7856_", "init"}, at = @At("TAIL"), remap = false)
    private void vr$ensureMusicSliders(CallbackInfo ci) {
        // If the RETURN injection got there, the merged array was built and the
        // flag is set: don't add them twice.
        if (VRSoundOptions.consumeInstalled()) return;
        // Otherwise append them to the screen's options list.
        for (GuiEventListener child : ((Screen) (Object) this).m_6702_()) {
            if (child instanceof OptionsList list) {
                list.m_232533_(VRSoundOptions.all());
                VRSoundOptions.report("at the bottom of the list (fallback path)");
                return;
            }
        }
        VRSoundOptions.report("NOWHERE - neither path found the sound options list");
    }
}
