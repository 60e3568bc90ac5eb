// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.SimpleParticleType: a particle type without options.
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
    private final String name;

    SimpleParticleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
