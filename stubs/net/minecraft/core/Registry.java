// Stand-in for Minecraft 1.20.1's net.minecraft.core.Registry: a named collection of entries, kept in memory.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T>, HolderLookup<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The id of a registered value, or null. */
    ResourceLocation m_7981_(T value);

    /** The value under an id, or null. */
    T get(ResourceLocation id);

    /** The holder of a key (unbound when nothing is registered under it). */
    Holder.Reference<T> m_246971_(ResourceKey<T> key);

    /** A registry kept in a map, in registration order. */
    class Simple<T> implements Registry<T> {
        private final ResourceKey<? extends Registry<T>> key;
        private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
        private final Map<T, ResourceLocation> ids = new LinkedHashMap<>();

        public Simple(ResourceKey<? extends Registry<T>> key) {
            this.key = key;
        }

        public synchronized T register(ResourceLocation id, T value) {
            byId.put(id, value);
            ids.put(value, id);
            return value;
        }

        @Override
        public ResourceKey<? extends Registry<T>> key() { return key; }

        @Override
        public synchronized ResourceLocation m_7981_(T value) { return ids.get(value); }

        @Override
        public synchronized T get(ResourceLocation id) { return byId.get(id); }

        @Override
        public Holder.Reference<T> m_246971_(ResourceKey<T> k) { return new Holder.Reference<>(k, get(k.m_135782_())); }

        @Override
        public java.util.Optional<Holder.Reference<T>> get(ResourceKey<T> k) {
            T v = get(k.m_135782_());
            return v == null ? java.util.Optional.empty() : java.util.Optional.of(new Holder.Reference<>(k, v));
        }

        @Override
        public synchronized Iterator<T> iterator() { return java.util.List.copyOf(byId.values()).iterator(); }
    }
}
