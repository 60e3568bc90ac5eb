package com.example.villagerecruits.config;

import com.example.villagerecruits.music.MusicKind;
import com.mojang.logging.LogUtils;

import net.minecraftforge.common.ForgeConfigSpec;

import org.slf4j.Logger;

/**
 * Client-side settings. These affect only how the game feels to one player,
 * so they are not server config.
 */
public final class VRClientConfig {

    private VRClientConfig() {
    }

    private static final Logger LOG = LogUtils.getLogger();

    /** Cached volumes, indexed by {@link MusicKind} ordinal. */
    private static final float[] VOLUME = {1f, 1f, 1f};
    private static boolean primed;
    private static boolean warnedAboutSaving;

    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.DoubleValue BATTLE_MUSIC_VOLUME;
    private static final ForgeConfigSpec.DoubleValue VILLAGE_MUSIC_VOLUME;
    private static final ForgeConfigSpec.DoubleValue NIGHT_MUSIC_VOLUME;
    private static final ForgeConfigSpec.IntValue MUSIC_PLAYS_PER_TRACK;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.push("sound");

        BATTLE_MUSIC_VOLUME = b
                .comment("How loud the BATTLE track is, 0.0 (off) to 1.0 (full).\n"
                        + "\n"
                        + "This is what the \"Battle Music\" slider in Options -> Music & Sound Options\n"
                        + "writes; there is no reason to edit it here, and the slider will overwrite it\n"
                        + "the next time it is moved. Set to 0.0 to never hear a battle track at all.\n"
                        + "\n"
                        + "The master volume still applies on top of this, exactly as it does to vanilla\n"
                        + "music. The vanilla \"Music\" slider does NOT: this addon's music has its own\n"
                        + "controls precisely so that turning off Minecraft's soundtrack does not\n"
                        + "silently take it with it, and so that keeping the soundtrack does not force\n"
                        + "it on you. Default: 1.0\n")
                .defineInRange("battleMusicVolume", 1.0, 0.0, 1.0);

        VILLAGE_MUSIC_VOLUME = b
                .comment("How loud the VILLAGE track is, 0.0 (off) to 1.0 (full).\n"
                        + "\n"
                        + "Separate from battleMusicVolume above on purpose: the two are wanted for\n"
                        + "opposite reasons - battle music is an event you might want, town ambience is\n"
                        + "a mood you might not, or the other way round - and one slider would force\n"
                        + "anyone who disliked either to lose both. Set to 0.0 for battle music only.\n"
                        + "\n"
                        + "Written by the \"Village Music\" slider in the same screen. Default: 1.0\n")
                .defineInRange("villageMusicVolume", 1.0, 0.0, 1.0);

        NIGHT_MUSIC_VOLUME = b
                .comment("How loud the NIGHT village track is, 0.0 (off) to 1.0 (full).\n"
                        + "\n"
                        + "A village after dark plays a different piece from the same village at noon,\n"
                        + "and it gets its own control for the same reason the other two do: night\n"
                        + "music is the one most likely to be wanted alone, or not at all, and a shared\n"
                        + "slider would make that impossible to say. Set to 0.0 for daytime village\n"
                        + "music only.\n"
                        + "\n"
                        + "Written by the \"Night Music\" slider in Options -> Music & Sound Options.\n"
                        + "Default: 1.0\n")
                .defineInRange("nightMusicVolume", 1.0, 0.0, 1.0);

        // Client-side on purpose: how long you stay on a track is a pacing
        // preference, and nothing about the world depends on it.
        MUSIC_PLAYS_PER_TRACK = b
                .comment("How many times a track plays through before a DIFFERENT one of the same kind\n"
                        + "takes over.\n"
                        + "\n"
                        + "2 by default: long enough to settle into a piece, short enough that a long\n"
                        + "siege is not the same ninety seconds a dozen times. Set to 1 to change track\n"
                        + "every time round, or higher to stay on one longer.\n"
                        + "\n"
                        + "Within its turn the track loops seamlessly - the swap is where the two-second\n"
                        + "fade happens. Client-side because it is a pacing preference and nothing about\n"
                        + "the world depends on it; two players in the same battle may hear different\n"
                        + "tracks, and that is fine, since nobody can hear anyone else's music anyway.\n"
                        + "Default: 2\n")
                .defineInRange("musicPlaysPerTrack", 2, 1, 20);

        b.pop();

        SPEC = b.build();
    }

    /** Reads the cached volume, loading it from the spec on first use. */
    public static float musicVolume(MusicKind kind) {
        prime();
        return VOLUME[kind.ordinal()];
    }

    /**
     * Copies the configured volumes into the cache once the spec is loaded.
     * Any failure leaves the cache as it is and is retried on the next call.
     */
    private static void prime() {
        if (primed) {
            return;
        }
        try {
            // Until the spec is loaded, reading it gives nothing useful.
            if (!SPEC.isLoaded()) {
                return;
            }
            VOLUME[MusicKind.BATTLE.ordinal()] = BATTLE_MUSIC_VOLUME.get().floatValue();
            VOLUME[MusicKind.VILLAGE.ordinal()] = VILLAGE_MUSIC_VOLUME.get().floatValue();
            VOLUME[MusicKind.VILLAGE_NIGHT.ordinal()] = NIGHT_MUSIC_VOLUME.get().floatValue();
            primed = true;
        } catch (Throwable e) {
            // Config not readable yet; keep the cached volumes.
        }
    }

    private static ForgeConfigSpec.DoubleValue sliderFor(MusicKind kind) {
        return switch (kind) {
            case BATTLE -> BATTLE_MUSIC_VOLUME;
            case VILLAGE_NIGHT -> NIGHT_MUSIC_VOLUME;
            default -> VILLAGE_MUSIC_VOLUME;
        };
    }

    /**
     * Sets a music volume, clamped to 0-1. The value always takes effect in
     * memory; saving it to the config file is attempted, and a failure to save
     * is logged once.
     */
    public static void setMusicVolume(MusicKind kind, double value) {
        double clamped = Math.max(0.0, Math.min(1.0, value));

        prime(); // load the other volumes first, since primed is forced below
        VOLUME[kind.ordinal()] = (float) clamped;
        primed = true;

        ForgeConfigSpec.DoubleValue target = sliderFor(kind);

        // Skip the write when the value has not changed.
        try {
            if (target.get().doubleValue() == clamped) {
                return;
            }
            target.set(clamped);
            target.save();
        } catch (Throwable t) {
            if (!warnedAboutSaving) {
                warnedAboutSaving = true;
                LOG.warn("[village_recruits] could not save the music volume to client.toml; the sliders will work but will not be remembered", t);
            }
        }
    }

    /** Plays of a track before rotating to another of the same kind. */
    public static int musicPlaysPerTrack() {
        try {
            return MUSIC_PLAYS_PER_TRACK.get();
        } catch (Throwable ignored) {
            return 2;
        }
    }
}
