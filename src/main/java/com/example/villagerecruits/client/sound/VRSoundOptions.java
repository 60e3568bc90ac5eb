package com.example.villagerecruits.client.sound;

import com.example.villagerecruits.config.VRClientConfig;
import com.example.villagerecruits.music.MusicKind;
import com.mojang.logging.LogUtils;

import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

/** The three client-side music-volume sliders, one per music kind. */
public final class VRSoundOptions {
    private VRSoundOptions() {
    }

    private static final Logger LOG = LogUtils.getLogger();

    /** Whether the sliders were installed since the last {@link #consumeInstalled()}. */
    private static boolean installedThisInit;
    private static boolean reported;

    /** The three music sliders, built anew on every call. */
    public static OptionInstance<?>[] all() {
        return new OptionInstance[]{battleMusic(), villageMusic(), nightMusic()};
    }

    /** Records that the sliders were installed. */
    public static void markInstalled() {
        installedThisInit = true;
    }

    /** Whether the sliders were installed since the last call, clearing the flag. */
    public static boolean consumeInstalled() {
        boolean was = installedThisInit;
        installedThisInit = false;
        return was;
    }

    /**
     * Logs once per client where the sliders were installed.
     *
     * @param where description of the place the sliders were installed
     */
    public static void report(String where) {
        if (reported) {
            return;
        }
        reported = true;
        LOG.info("[village_recruits] music sliders installed {}", where);
    }

    public static OptionInstance<Double> battleMusic() {
        return slider("options.village_recruits.battle_music", MusicKind.BATTLE);
    }

    public static OptionInstance<Double> villageMusic() {
        return slider("options.village_recruits.village_music", MusicKind.VILLAGE);
    }

    public static OptionInstance<Double> nightMusic() {
        return slider("options.village_recruits.night_music", MusicKind.VILLAGE_NIGHT);
    }

    private static OptionInstance<Double> slider(String key, MusicKind kind) {
        return new OptionInstance<>(
                key,
                OptionInstance.m_231498_(),
                (caption, sliderValue) -> sliderValue <= 0D
                        ? Component.m_237110_("options.generic_value", new Object[]{caption, CommonComponents.f_130654_})
                        : Component.m_237110_("options.percent_value", new Object[]{caption,
                        (int) Math.round(sliderValue * 100D)}),
                OptionInstance.UnitDouble.INSTANCE,
                (double) VRClientConfig.musicVolume(kind),
                value -> {
                    // Store the new volume and let the playing music react right away.
                    VRClientConfig.setMusicVolume(kind, value);
                    VRMusicClient.onVolumeChanged(kind);
                }
        );
    }
}
