// Stand-in for Minecraft 1.20.1's net.minecraft.util.RandomSource: a source of random numbers (java.util.Random underneath).
package net.minecraft.util;

import java.util.Random;

/**
 * The game's interface also offers seeding, forking and draws within a range, which this one
 * lacks.
 */
public interface RandomSource {
    static RandomSource m_216327_() { return new Default(new Random()); }

    int m_188503_(int bound);

    double m_188500_();

    float m_188501_();

    boolean m_188499_();

    long m_188505_();

    final class Default implements RandomSource {
        private final Random random;

        Default(Random random) {
            this.random = random;
        }

        @Override public int m_188503_(int bound) { return random.nextInt(bound); }
        @Override public double m_188500_() { return random.nextDouble(); }
        @Override public float m_188501_() { return random.nextFloat(); }
        @Override public boolean m_188499_() { return random.nextBoolean(); }
        @Override public long m_188505_() { return random.nextLong(); }
    }
}
