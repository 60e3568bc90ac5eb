// Stand-in for Minecraft 1.20.1's net.minecraft.core.Holder: a reference to a registry entry, with its key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_();

    Optional<ResourceKey<T>> m_203543_();

    default boolean m_203656_(TagKey<T> tag) { return tag.contains(m_203334_()); }

    default boolean m_203565_(ResourceKey<T> key) { return m_203543_().map(key::equals).orElse(false); }

    /** A holder of a registered entry (value may be unbound when nothing registered it). */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public T m_203334_() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "'");
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }

        public ResourceKey<T> key() { return key; }
    }
}
