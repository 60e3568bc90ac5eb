/*
 * Defines the mod's music sound events through a deferred register bound to the mod id. Every
 * public constant is built by one helper that ties the registry name to the same sound location.
 * The constants resolve only after SOUNDS is attached to the mod event bus.
 */
package com.example.villagerecruits;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Custom music SoundEvents, all registered as variable-range events.
 *
 * Each registered name must also be declared as a key in
 * assets/village_recruits/sounds.json, otherwise the sound never plays.
 */
public final class ModSounds {

    private ModSounds() {}

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, VillageRecruitsMod.MODID);

    /**
     * The path is both the registry name and the sound id. For example,
     * music("music.village.rising_moon") gives village_recruits:music.village.rising_moon for
     * both, and that string is the key sounds.json must carry.
     */
    private static RegistryObject<SoundEvent> music(String path) {
        return SOUNDS.register(path, () -> SoundEvent.m_262824_(
                ResourceLocation.fromNamespaceAndPath(VillageRecruitsMod.MODID, path)));
    }

    public static final RegistryObject<SoundEvent> BATTLE_THEME_A = music("music.battle.theme_a");
    public static final RegistryObject<SoundEvent> EPIC_BOSS_BATTLE = music("music.battle.epic_boss");

    public static final RegistryObject<SoundEvent> TOWN_THEME = music("music.village.town_theme");
    public static final RegistryObject<SoundEvent> A_NEW_TOWN = music("music.village.a_new_town");
    public static final RegistryObject<SoundEvent> RISING_MOON = music("music.village.rising_moon");
}
