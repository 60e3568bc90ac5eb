// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffect: a kind of status effect.
package net.minecraft.world.effect;

public class MobEffect {
    private final String name;

    public MobEffect(String name) {
        this.name = name;
    }

    /** getDescriptionId */
    public String m_19481_() { return "effect.minecraft." + name; }

    @Override
    public String toString() { return name; }
}
