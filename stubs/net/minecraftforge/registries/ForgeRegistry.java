// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistry: an IForgeRegistry kept in memory,
// filled by the DeferredRegisters and the Minecraft stand-ins. A registry with a default key (items and
// blocks: minecraft:air) answers an unknown key with the value under the default key. A block item registered
// becomes its block's item.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceLocation name;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

    public ForgeRegistry(ResourceLocation name, ResourceLocation defaultKey) {
        this.name = name;
        this.defaultKey = defaultKey;
    }

    @Override
    public void register(String key, V value) {
        register(key.contains(":") ? new ResourceLocation(key) : new ResourceLocation("minecraft", key), value);
    }

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        if (value == null) {
            throw new IllegalArgumentException("Can't register null as " + key + " in " + name);
        }
        V old = byKey.get(key);
        if (old != null && old != value) {
            throw new IllegalStateException("Duplicate registration " + key + " in " + name);
        }
        ResourceLocation oldKey = byValue.get(value);
        if (oldKey != null && !oldKey.equals(key)) {
            throw new IllegalStateException("Value already registered as " + oldKey + " in " + name);
        }
        byKey.put(key, value);
        byValue.put(value, key);
        // As Forge's item registry does: a block item registered becomes its block's item.
        if (value instanceof net.minecraft.world.item.BlockItem item && item.m_40614_() != null && item.m_40614_().m_5456_() == null) item.m_40614_().setItem(item);
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation key) {
        return byKey.containsKey(key);
    }

    @Override
    public synchronized V getValue(ResourceLocation key) {
        V value = key == null ? null : byKey.get(key);
        return value != null || defaultKey == null ? value : byKey.get(defaultKey);
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        return value == null ? null : byValue.get(value);
    }

    @Override
    public synchronized Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byKey.keySet()));
    }

    @Override
    public synchronized Collection<V> getValues() {
        return Collections.unmodifiableList(new java.util.ArrayList<>(byKey.values()));
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + name + "]";
    }
}
