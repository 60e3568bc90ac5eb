package com.example.villagerecruits.datapack;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * The world's own data pack for things authored in game (captured structures, faction and
 * technology drafts): {@code <world>/datapacks/vr_ingame}, everything under the {@code vr_ingame}
 * namespace. It is created with its {@code pack.mcmeta} the first time something is written.
 */
public final class InGameWorldPack {

    private InGameWorldPack() {}

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** The pack's folder name and the namespace of everything in it. */
    public static final String NAMESPACE = "vr_ingame";
    /** Data pack format of Minecraft 1.20.1. */
    private static final int PACK_FORMAT = 15;
    private static final int MAX_ID = 64;

    /** {@code vr_ingame:<id>}. */
    public static String fullId(String id) {
        return NAMESPACE + ":" + id;
    }

    /** The pack's root folder. */
    public static Path packRoot(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78180_).resolve(NAMESPACE);
    }

    /** {@code data/vr_ingame/<dir>} inside the pack. */
    public static Path dataDir(MinecraftServer server, String dir) {
        return packRoot(server).resolve("data").resolve(NAMESPACE).resolve(dir);
    }

    /** The pack-relative path of a file, for messages and logs. */
    public static String displayPath(String dir, String id, String extension) {
        return "datapacks/" + NAMESPACE + "/data/" + NAMESPACE + "/" + dir + "/" + id + extension;
    }

    /**
     * A usable id from what a player typed: trimmed, lower-case, spaces and dashes as
     * underscores; null when anything else is left outside {@code a-z 0-9 _} or the result
     * is empty or longer than 64.
     */
    public static String sanitize(String raw) {
        if (raw == null) return null;
        String id = raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        if (id.isEmpty() || id.length() > MAX_ID) return null;
        if (!id.matches("[a-z0-9_]+")) return null;
        return id;
    }

    /** Writes the pack's {@code pack.mcmeta} if it is missing. */
    public static void ensurePackMeta(MinecraftServer server) throws IOException {
        Path meta = packRoot(server).resolve("pack.mcmeta");
        if (Files.exists(meta)) return;
        JsonObject pack = new JsonObject();
        pack.addProperty("pack_format", PACK_FORMAT);
        pack.addProperty("description", "Village Recruits: structures and drafts made in game");
        JsonObject root = new JsonObject();
        root.add("pack", pack);
        writeJson(meta, root);
        LOGGER.info("[village_recruits] created the in-world data pack at {}", packRoot(server));
    }

    /** Writes {@code json} to {@code file}, creating its folders. */
    public static void writeJson(Path file, JsonElement json) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(json));
    }

    /** The text as a JSON object, or null when it is not one. */
    public static JsonObject parseJson(String raw) {
        if (raw == null) return null;
        try {
            JsonElement e = JsonParser.parseString(raw);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Every draft in {@code data/vr_ingame/<dir>}, id to raw JSON text, in file-name order. */
    public static Map<String, String> listDrafts(MinecraftServer server, String dir) {
        Map<String, String> out = new LinkedHashMap<>();
        Path folder = dataDir(server, dir);
        if (!Files.isDirectory(folder)) return out;
        try (Stream<Path> files = Files.list(folder)) {
            files.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().forEach(p -> {
                String name = p.getFileName().toString();
                try {
                    out.put(name.substring(0, name.length() - ".json".length()), Files.readString(p));
                } catch (IOException e) {
                    LOGGER.warn("[village_recruits] cannot read draft '{}/{}': {}", dir, name, e.getMessage());
                }
            });
        } catch (IOException e) {
            LOGGER.warn("[village_recruits] cannot list the drafts of {}: {}", dir, e.getMessage());
        }
        return out;
    }
}
