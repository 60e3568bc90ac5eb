// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleTypes: the particle types the mod names
// (nothing is drawn here).
package net.minecraft.core.particles;

public class ParticleTypes {
    public static final SimpleParticleType f_123797_ = new SimpleParticleType("particle_123797");
}
