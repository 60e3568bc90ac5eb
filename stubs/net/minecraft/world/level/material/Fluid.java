// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluid: a fluid type (empty, water, lava).
package net.minecraft.world.level.material;

public class Fluid {
    private final String name;
    private final FluidState defaultState;

    Fluid(String name) {
        this.name = name;
        this.defaultState = new FluidState(this);
    }

    public FluidState defaultFluidState() { return defaultState; }

    @Override
    public String toString() { return "Fluid{minecraft:" + name + "}"; }
}
