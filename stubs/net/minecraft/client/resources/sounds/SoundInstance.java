// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.SoundInstance: a sound to play (nothing
// is heard here).
package net.minecraft.client.resources.sounds;

import net.minecraft.util.RandomSource;

public interface SoundInstance {
    /** createUnseededRandom. */
    static RandomSource m_235150_() {
        return RandomSource.m_216327_();
    }

    /** canStartSilent. */
    default boolean m_7784_() {
        return false;
    }

    /** isLooping. */
    boolean m_7775_();

    enum Attenuation {
        NONE,
        LINEAR
    }
}
