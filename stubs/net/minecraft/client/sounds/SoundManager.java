// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.SoundManager: nothing is heard; it keeps the
// sounds that are playing, ticks the tickable ones and lets them go once they stop. A sound that neither loops
// nor ticks is over at the next tick.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    /** play. */
    public void m_120367_(SoundInstance sound) {
        if (!playing.contains(sound)) playing.add(sound);
    }

    /** stop. */
    public void m_120399_(SoundInstance sound) {
        playing.remove(sound);
    }

    /** isActive. */
    public boolean m_120403_(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** One client tick of the playing sounds. */
    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance sound : new ArrayList<>(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                if (!tickable.m_7801_()) tickable.m_7788_();
                if (tickable.m_7801_()) playing.remove(sound);
            } else if (!sound.m_7775_()) {
                playing.remove(sound);
            }
        }
    }
}
