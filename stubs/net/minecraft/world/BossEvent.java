// Stand-in for Minecraft 1.20.1's net.minecraft.world.BossEvent: a boss bar: its name, progress, colour, style and flags.
package net.minecraft.world;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/**
 * Unlike the game's class, whose constructor takes the id, each bar here gets a random UUID, and
 * only red and ten notches exist.
 */
public abstract class BossEvent {
    private final UUID id = UUID.randomUUID();
    protected Component name;
    protected float progress = 1.0F;
    protected BossBarColor color;
    protected BossBarOverlay overlay;
    protected boolean darkenScreen;
    protected boolean playBossMusic;
    protected boolean createWorldFog;

    protected BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public UUID getId() { return id; }

    public Component getName() { return name; }

    public void m_6456_(Component name) { this.name = name; }

    public float getProgress() { return progress; }

    public void m_142711_(float progress) { this.progress = progress; }

    public BossEvent m_7003_(boolean v) {
        this.darkenScreen = v;
        return this;
    }

    public BossEvent m_7005_(boolean v) {
        this.playBossMusic = v;
        return this;
    }

    public BossEvent m_7006_(boolean v) {
        this.createWorldFog = v;
        return this;
    }

    public enum BossBarColor { RED }

    public enum BossBarOverlay { NOTCHED_10 }
}
