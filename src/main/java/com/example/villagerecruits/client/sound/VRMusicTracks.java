package com.example.villagerecruits.client.sound;

import com.example.villagerecruits.ModSounds;
import com.example.villagerecruits.music.MusicKind;

import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraftforge.registries.RegistryObject;

/**
 * The closed track pools per musical mode. Only Village Recruits tracks play
 * here — vanilla music is suppressed while {@link VRMusicClient} is active.
 */
public final class VRMusicTracks {
    private VRMusicTracks() {}

    /** A streamed track with the length of one full play. */
    public record Track(RegistryObject<SoundEvent> event, int durationTicks, String title) {}

    private static final List<Track> BATTLE = List.of(
            new Track(ModSounds.BATTLE_THEME_A, 1917, "Battle Theme A"),
            new Track(ModSounds.EPIC_BOSS_BATTLE, 2469, "Epic Boss Battle"));

    private static final List<Track> VILLAGE = List.of(
            new Track(ModSounds.TOWN_THEME, 1949, "Town Theme"),
            new Track(ModSounds.A_NEW_TOWN, 1245, "A New Town"));

    private static final List<Track> NIGHT = List.of(
            new Track(ModSounds.RISING_MOON, 4494, "Rising Moon"));

    public static List<Track> of(MusicKind kind) {
        return kind == MusicKind.BATTLE ? BATTLE : kind == MusicKind.VILLAGE_NIGHT ? NIGHT : VILLAGE;
    }

    /** Random next track of the pool, never repeating the previous one. */
    public static Track next(MusicKind kind, Track previous, RandomSource random) {
        List<Track> pool = of(kind);
        if (pool.isEmpty()) return null;
        if (pool.size() == 1) return pool.get(0);
        Track pick;
        do {
            pick = pool.get(random.m_188503_(pool.size()));
        } while (pick == previous);
        return pick;
    }
}
