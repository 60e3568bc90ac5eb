// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundEvents: the vanilla sounds the mod names (nothing plays here).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * Unlike the game's SoundEvents, these locations are not the vanilla sound ids, and no sound is
 * registered.
 */
public class SoundEvents {
    public static final SoundEvent f_11837_ = SoundEvent.m_262824_(new ResourceLocation("sound_11837"));
    public static final SoundEvent f_11852_ = SoundEvent.m_262824_(new ResourceLocation("sound_11852"));
    public static final SoundEvent f_11913_ = SoundEvent.m_262824_(new ResourceLocation("sound_11913"));
    public static final SoundEvent f_12313_ = SoundEvent.m_262824_(new ResourceLocation("sound_12313"));
    public static final SoundEvent f_12321_ = SoundEvent.m_262824_(new ResourceLocation("sound_12321"));
    public static final SoundEvent f_12347_ = SoundEvent.m_262824_(new ResourceLocation("sound_12347"));
    public static final SoundEvent f_12513_ = SoundEvent.m_262824_(new ResourceLocation("sound_12513"));
    public static final SoundEvent f_12558_ = SoundEvent.m_262824_(new ResourceLocation("sound_12558"));
}
