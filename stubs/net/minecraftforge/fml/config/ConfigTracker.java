// Stand-in for Forge's net.minecraftforge.fml.config.ConfigTracker: keeps every registered
// ModConfig by type, and loads each one as it is tracked.
package net.minecraftforge.fml.config;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final Map<ModConfig.Type, Set<ModConfig>> configSets = new EnumMap<>(ModConfig.Type.class);

    private ConfigTracker() {
        for (ModConfig.Type t : ModConfig.Type.values()) configSets.put(t, new LinkedHashSet<>());
    }

    public void trackConfig(ModConfig config) {
        configSets.get(config.getType()).add(config);
        config.load();
    }

    public Map<ModConfig.Type, Set<ModConfig>> configSets() {
        return configSets;
    }
}
