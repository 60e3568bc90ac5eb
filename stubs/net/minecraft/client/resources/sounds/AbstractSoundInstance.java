// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.AbstractSoundInstance: a sound with its
// event, category, volume, pitch, position, looping, delay and attenuation.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final SoundEvent event;
    protected final SoundSource f_119571_;
    protected final RandomSource f_119581_;
    /** volume. */
    protected float f_119573_ = 1.0F;
    /** pitch. */
    protected float f_119574_ = 1.0F;
    /** x. */
    protected double f_119575_;
    /** y. */
    protected double f_119576_;
    /** z. */
    protected double f_119577_;
    /** looping. */
    protected boolean f_119578_;
    /** delay. */
    protected int f_119579_;
    /** attenuation. */
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    /** relative. */
    protected boolean f_119582_;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        this.event = event;
        this.f_119571_ = source;
        this.f_119581_ = random;
    }

    @Override
    public boolean m_7775_() {
        return f_119578_;
    }
}
