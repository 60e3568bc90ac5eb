// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.repository.PackSource: where a pack comes from, and
// whether it is enabled without being picked.
package net.minecraft.server.packs.repository;

public final class PackSource {
    /** built-in: enabled automatically */
    public static final PackSource f_10528_ = new PackSource("builtin", true);
    /** feature: waits to be picked */
    public static final PackSource f_244201_ = new PackSource("feature", false);

    private final String name;
    private final boolean autoEnable;

    private PackSource(String name, boolean autoEnable) {
        this.name = name;
        this.autoEnable = autoEnable;
    }

    public boolean shouldAddAutomatically() { return autoEnable; }

    @Override
    public String toString() { return name; }
}
