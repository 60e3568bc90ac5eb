package com.example.villagerecruits.technology.datapack;

import com.example.villagerecruits.datapack.InGameWorldPack;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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
            return List.of();
        } catch (IOException e) {
            return List.of("Could not write " + id + ": " + e.getMessage());
        }
    }

    /** Removes the draft; false when there was none. */
    public static boolean delete(MinecraftServer server, String id) {
        if (!validId(id)) return false;
        try {
            return Files.deleteIfExists(file(server, id));
        } catch (IOException e) {
            return false;
        }
    }
}
