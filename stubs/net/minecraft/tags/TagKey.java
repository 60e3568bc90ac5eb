// Stand-in for Minecraft 1.20.1's net.minecraft.tags.TagKey: the key of a tag, which here also keeps the tag's members.
package net.minecraft.tags;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class TagKey<T> {
    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;
    private final Set<Object> members = Collections.synchronizedSet(new LinkedHashSet<>());

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** location */
    public ResourceLocation m_203882_() { return location; }

    /** Puts a member into this tag (what a data pack's tag file would list). */
    public void add(Object member) { members.add(member); }

    public boolean contains(Object member) { return members.contains(member); }

    @Override
    public String toString() { return "TagKey[" + registry.m_135782_() + " / " + location + "]"; }
}
