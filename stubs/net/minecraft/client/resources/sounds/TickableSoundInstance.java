// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.TickableSoundInstance: a sound that the
// sound manager ticks while it plays, until it says it stopped.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    /** isStopped. */
    boolean m_7801_();

    /** tick. */
    void m_7788_();
}
