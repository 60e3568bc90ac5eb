// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.DimensionDataStorage: a level's saved data, one per name.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> saved = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> factory, String name) {
        T data = m_164858_(load, name);
        if (data != null) return data;
        data = factory.get();
        set(name, data);
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData d = cache.get(name);
        if (d == null && saved.containsKey(name)) {
            d = load.apply(saved.get(name).m_6426_());
            if (d != null) cache.put(name, d);
        }
        return (T) d;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes every dirty saved data into this storage's kept tags (what a save to disk would write). */
    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (e.getValue().m_77764_()) {
                saved.put(e.getKey(), e.getValue().m_7176_(new CompoundTag()));
                e.getValue().m_77760_(false);
            }
        }
    }
}
