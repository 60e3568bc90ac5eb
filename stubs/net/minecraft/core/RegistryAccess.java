// Stand-in for Minecraft 1.20.1's net.minecraft.core.RegistryAccess: the registries of a server, by key.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new ConcurrentHashMap<>();

    /** Adds a registry. */
    public <T> void add(Registry<T> registry) { registries.put(registry.key(), registry); }

    @SuppressWarnings("unchecked")
    public <T> Optional<Registry<T>> m_6632_(ResourceKey<? extends Registry<? extends T>> key) {
        return Optional.ofNullable((Registry<T>) registries.get(key));
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> m_175515_(ResourceKey<? extends Registry<? extends T>> key) {
        // A missing key yields a new, empty registry here; the game's registryOrThrow throws
        // instead.
        return (Registry<T>) registries.computeIfAbsent(key, k -> new Registry.Simple<>((ResourceKey<Registry<T>>) k));
    }
}
