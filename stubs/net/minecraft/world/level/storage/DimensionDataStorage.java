// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.DimensionDataStorage: a level's saved data, one per
// name, each kept in the level's data folder as <name>.dat (gzip-compressed NBT holding it under "data"): read from
// there when first asked for, written there when dirty and the level saves.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import com.mojang.logging.LogUtils;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;
import org.slf4j.Logger;

public class DimensionDataStorage {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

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
        if (d == null && !cache.containsKey(name)) {
            d = readSavedData(load, name);
            cache.put(name, d);
        }
        return (T) d;
    }

    private <T extends SavedData> T readSavedData(Function<CompoundTag, T> load, String name) {
        File file = new File(dataFolder, name + ".dat");
        if (!file.exists()) return null;
        try (InputStream in = new FileInputStream(file)) {
            // The tag is read as stored with no data-version upgrade, unlike Minecraft, which runs
            // older files through the data fixer first.
            return load.apply(NbtIo.m_128939_(in).m_128469_("data"));
        } catch (Exception e) {
            LOGGER.error("Error loading saved data: {}", name, e);
            return null;
        }
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** save: writes every dirty saved data to its file in the data folder. */
    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            SavedData data = e.getValue();
            if (data == null || !data.m_77764_()) continue;
            CompoundTag root = new CompoundTag();
            // No DataVersion entry is written beside "data", unlike Minecraft's saved data files,
            // which record it.
            root.m_128365_("data", data.m_7176_(new CompoundTag()));
            dataFolder.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(dataFolder, e.getKey() + ".dat"))) {
                NbtIo.m_128947_(root, out);
            } catch (IOException ex) {
                LOGGER.error("Could not save data {}", e.getKey(), ex);
            }
            data.m_77760_(false);
        }
    }
}
