package com.example.villagerecruits.technology.datapack;

import com.example.villagerecruits.datapack.InGameWorldPack;
import com.example.villagerecruits.technology.TechCategory;
import com.example.villagerecruits.technology.Technology;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

/** Technologies authored in game, kept as JSON drafts in the world's pack. */
public final class InGameTechPack {

    /** Folder of the world pack that holds the drafts. */
    public static final String DIR = "vr_techs";

    private InGameTechPack() {}

    /** The draft's JSON object, or null when the text is not one. */
    public static JsonObject parseJson(String json) {
        return InGameWorldPack.parseJson(json);
    }

    private static Path file(MinecraftServer server, String id) {
        return InGameWorldPack.dataDir(server, DIR).resolve(id + ".json");
    }

    private static boolean validId(String id) {
        return id != null && id.matches("[a-z0-9_]{1,64}");
    }

    /** Writes the draft; returns what is wrong with it, empty when it was written. */
    public static List<String> save(MinecraftServer server, String id, String json) {
        if (!validId(id)) return List.of("The id must be 1-64 characters of a-z, 0-9 and _.");
        JsonObject parsed = parseJson(json);
        if (parsed == null) return List.of("The draft is not a JSON object.");
        if (!parsed.has("name")) return List.of("The draft has no name.");
        try {
            Path f = file(server, id);
            Files.createDirectories(f.getParent());
            Files.writeString(f, json);
            InGameWorldPack.ensurePackMeta(server);
            load(server); // the editor's "writes a datapack into this world and reloads"
            return List.of();
        } catch (IOException e) {
            return List.of("Could not write " + id + ": " + e.getMessage());
        }
    }

    /** Removes the draft; false when there was none. */
    public static boolean delete(MinecraftServer server, String id) throws IOException {
        if (!validId(id)) return false;
        boolean removed = Files.deleteIfExists(file(server, id));
        if (removed) load(server);
        return removed;
    }

    /** Every draft, id to raw JSON text, in file-name order. */
    public static Map<String, String> listDrafts(MinecraftServer server) {
        return InGameWorldPack.listDrafts(server, DIR);
    }

    /** Installs every draft as a custom technology keyed by its id, beside the built-ins. */
    public static void load(MinecraftServer server) {
        List<Technology> customs = new ArrayList<>();
        listDrafts(server).forEach((id, raw) -> {
            JsonObject o = parseJson(raw);
            try {
                List<String> requires = new ArrayList<>();
                if (o.has("requires")) for (JsonElement e : o.getAsJsonArray("requires")) requires.add(e.getAsString());
                Map<Integer, List<String>> unlocks = new HashMap<>();
                if (o.has("unlocks")) for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("unlocks").entrySet()) {
                    List<String> items = new ArrayList<>();
                    for (JsonElement item : e.getValue().getAsJsonArray()) items.add(item.getAsString());
                    unlocks.put(Integer.parseInt(e.getKey()), items);
                }
                customs.add(Technology.datapack(id, o.get("name").getAsString(),
                        TechCategory.valueOf(str(o, "category", "military").toUpperCase(Locale.ROOT)),
                        num(o, "tier", 1), num(o, "levels", 1), str(o, "description", ""), num(o, "wood", 0),
                        num(o, "stone", 0), num(o, "sand", 0), num(o, "wool", 0), num(o, "ingots", 0),
                        num(o, "research", 100), requires, unlocks));
            } catch (RuntimeException e) {
                LogUtils.getLogger().warn("[village_recruits] tech draft '{}' skipped: {}", id, e.getMessage());
            }
        });
        Technology.setCustom(customs);
        TechUnlocks.clear();
    }

    private static String str(JsonObject o, String key, String fallback) {
        return o.has(key) ? o.get(key).getAsString() : fallback;
    }

    private static int num(JsonObject o, String key, int fallback) {
        return o.has(key) ? o.get(key).getAsInt() : fallback;
    }
}
