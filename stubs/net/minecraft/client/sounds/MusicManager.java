// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.MusicManager: the vanilla background music; it
// holds the music it plays (none is picked here, there are no game situations to pick from) and stops it.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;

public class MusicManager {
    private final Minecraft minecraft;
    private SoundInstance currentMusic;

    public MusicManager(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** tick: forgets the music once the sound manager no longer plays it. */
    public void m_120183_() {
        if (currentMusic != null && !minecraft.m_91106_().m_120403_(currentMusic)) {
            currentMusic = null;
        }
    }

    /** stopPlaying. */
    public void m_120186_() {
        if (currentMusic != null) {
            minecraft.m_91106_().m_120399_(currentMusic);
            currentMusic = null;
        }
    }
}
