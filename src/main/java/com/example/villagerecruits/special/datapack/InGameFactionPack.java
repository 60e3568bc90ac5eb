package com.example.villagerecruits.special.datapack;

import com.example.villagerecruits.datapack.InGameWorldPack;
import com.example.villagerecruits.special.SpecialFactionRegistry;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/** Special factions authored in game, kept as JSON drafts in the world's pack. */
public final class InGameFactionPack {

    /** Folder of the world pack that holds the drafts. */
    public static final String DIR = "vr_factions";

    private InGameFactionPack() {}

    /** The registered id of a draft. */
    public static String fullId(String id) {
        return InGameWorldPack.fullId(id);
    }

    /**
     * Writes the draft after checking it parses as a faction definition; returns what is wrong
     * with it, empty when it was written; the parser's warnings (an item it left out) are added to {@code warnings}.
     */
    public static List<String> save(MinecraftServer server, String id, String json, List<String> warnings) {
        if (id == null || !id.matches("[a-z0-9_]{1,64}")) {
            return List.of("The id must be 1-64 characters of a-z, 0-9 and _.");
        }
        JsonObject parsed = InGameWorldPack.parseJson(json);
        if (parsed == null) return List.of("The draft is not a JSON object.");
        FactionDefinition def;
        try {
            def = FactionDefinition.parse(ResourceLocation.m_135820_(fullId(id)), parsed, warnings);
        } catch (RuntimeException e) {
            return List.of("The draft is not a valid faction: " + e.getMessage());
        }
        try {
            Path f = InGameWorldPack.dataDir(server, DIR).resolve(id + ".json");
            Files.createDirectories(f.getParent());
            Files.writeString(f, json);
            SpecialFactionRegistry.register(new DatapackSpecialType(def)); // "Test now" converts to it at once
            return List.of();
        } catch (IOException e) {
            return List.of("Could not write " + id + ": " + e.getMessage());
        }
    }

    /** Every draft, id to raw JSON text, in file-name order. */
    public static Map<String, String> listDrafts(MinecraftServer server) {
        return InGameWorldPack.listDrafts(server, DIR);
    }

    /** Registers every draft that parses as a faction; the others are logged and skipped. */
    public static void load(MinecraftServer server) {
        listDrafts(server).forEach((id, json) -> {
            try {
                SpecialFactionRegistry.register(new DatapackSpecialType(FactionDefinition.parse(
                        ResourceLocation.m_135820_(fullId(id)), InGameWorldPack.parseJson(json), new ArrayList<>())));
            } catch (RuntimeException e) {
                LogUtils.getLogger().warn("[village_recruits] faction draft '{}' skipped: {}", id, e.getMessage());
            }
        });
    }
}
