/*
 * Keeps the StructureMeta records in memory, keyed by their key and in insertion order. They are
 * loaded from a JSON array file when the server starts, and the whole file is rewritten after each
 * put. Every read and write of the map goes through a method synchronized on the class.
 */
package com.example.villagerecruits.structures.meta;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The {@link StructureMeta} records by key, kept in {@code config/village_recruits/structure_meta.json}:
 * read when the server starts, written on every change.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class StructureMetaStore {

    private StructureMetaStore() {}

    /**
     * Pretty printing makes the saved file multi-line and indented.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Map<String, StructureMeta> BY_KEY = new LinkedHashMap<>();

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("village_recruits").resolve("structure_meta.json");
    }

    @SubscribeEvent
    public static synchronized void onServerStarting(ServerStartingEvent event) {
        // Clearing first means a restart reloads purely from disk, so a missing or unreadable file
        // leaves no records.
        BY_KEY.clear();
        Path f = file();
        if (!Files.isRegularFile(f)) return;
        try {
            // The file is read as an array of raw elements so each one is converted on its own,
            // and a malformed entry is skipped instead of aborting the whole load.
            JsonElement[] all = GSON.fromJson(Files.readString(f), JsonElement[].class);
            if (all != null) for (JsonElement el : all) {
                try {
                    StructureMeta m = GSON.fromJson(el, StructureMeta.class);
                    // Entries without a key are dropped. A repeated key replaces the earlier
                    // record but keeps the first one's place in iteration order.
                    if (m != null && m.key != null) BY_KEY.put(m.key, m);
                } catch (Exception ee) {
                    LogUtils.getLogger().warn("[village_recruits] skipping entry in {}: {}", f, ee.getMessage());
                }
            }
        } catch (Exception e) {
            LogUtils.getLogger().warn("[village_recruits] cannot read {}: {}", f, e.getMessage());
        }
    }

    public static synchronized StructureMeta get(String key) {
        return key == null ? null : BY_KEY.get(key);
    }

    /** The record only when it is verified; null otherwise. */
    public static synchronized StructureMeta getVerified(String key) {
        StructureMeta m = get(key);
        return m != null && m.verified ? m : null;
    }

    public static boolean isVerified(String key) {
        return getVerified(key) != null;
    }

    public static synchronized void put(StructureMeta meta) {
        if (meta == null || meta.key == null) return;
        // The in-memory map is updated before the write, so a failed write is only logged and the
        // change still holds until the next restart.
        BY_KEY.put(meta.key, meta);
        Path f = file();
        try {
            Files.createDirectories(f.getParent());
            Files.writeString(f, GSON.toJson(BY_KEY.values()));
        } catch (IOException e) {
            LogUtils.getLogger().warn("[village_recruits] cannot write {}: {}", f, e.getMessage());
        }
    }

    public static synchronized Collection<StructureMeta> all() {
        // Returns a copy so callers can iterate without holding the lock, though the records
        // themselves are the shared instances.
        return new ArrayList<>(BY_KEY.values());
    }
}
