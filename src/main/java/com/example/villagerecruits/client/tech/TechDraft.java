package com.example.villagerecruits.client.tech;

import com.example.villagerecruits.technology.TechCategory;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * An editable copy of one in-game technology: identity, place in the tree, price,
 * prerequisites and the items each level unlocks. Read from and written to the
 * JSON the tech datapack holds; the wizard steps change the public fields.
 */
@OnlyIn(Dist.CLIENT)
public final class TechDraft {
    public String id = "";
    public String name = "";
    public String category = TechCategory.MILITARY.name();
    public int tier = 1;
    public int levels = 1;
    public int wood, stone, sand, wool, ingots;
    public int research = 100;
    /** Keys of the technologies that must be researched first. */
    public final List<String> requires = new ArrayList<>();
    /** level (from 1) -> item ids that level unlocks. */
    public final Map<Integer, List<String>> unlocks = new TreeMap<>();

    public TechDraft() {}

    /** A draft filled from the saved JSON; a null object gives a blank draft under that id. */
    public static TechDraft fromJson(String id, JsonObject json) {
        TechDraft d = new TechDraft();
        d.id = id == null ? "" : id;
        if (json == null) return d;
        d.name = str(json, "name", d.name);
        d.category = str(json, "category", d.category).toUpperCase(Locale.ROOT);
        d.tier = Math.max(1, num(json, "tier", d.tier));
        d.levels = Math.max(1, num(json, "levels", d.levels));
        d.wood = num(json, "wood", 0);
        d.stone = num(json, "stone", 0);
        d.sand = num(json, "sand", 0);
        d.wool = num(json, "wool", 0);
        d.ingots = num(json, "ingots", 0);
        d.research = num(json, "research", d.research);
        if (json.has("requires") && json.get("requires").isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray("requires")) d.requires.add(e.getAsString());
        }
        if (json.has("unlocks") && json.get("unlocks").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("unlocks").entrySet()) {
                if (!e.getValue().isJsonArray()) continue;
                int level;
                try { level = Integer.parseInt(e.getKey()); } catch (NumberFormatException ex) { continue; }
                List<String> items = new ArrayList<>();
                for (JsonElement item : e.getValue().getAsJsonArray()) items.add(item.getAsString());
                d.unlocks.put(level, items);
            }
        }
        return d;
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("category", category.toLowerCase(Locale.ROOT));
        o.addProperty("tier", tier);
        o.addProperty("levels", levels);
        o.addProperty("wood", wood);
        o.addProperty("stone", stone);
        o.addProperty("sand", sand);
        o.addProperty("wool", wool);
        o.addProperty("ingots", ingots);
        o.addProperty("research", research);
        JsonArray req = new JsonArray();
        for (String r : requires) req.add(r);
        o.add("requires", req);
        JsonObject un = new JsonObject();
        for (Map.Entry<Integer, List<String>> e : unlocks.entrySet()) {
            if (e.getKey() > levels) continue; // levels cut since are dropped
            JsonArray items = new JsonArray();
            for (String item : e.getValue()) items.add(item);
            un.add(String.valueOf(e.getKey()), items);
        }
        o.add("unlocks", un);
        return o;
    }

    /** The branch; an unknown name falls back to the first one. */
    public TechCategory categoryEnum() {
        try {
            return TechCategory.valueOf(category.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return TechCategory.values()[0];
        }
    }

    /** Every item any kept level unlocks, once each. */
    public Set<String> allItems() {
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<Integer, List<String>> e : unlocks.entrySet()) {
            if (e.getKey() <= levels) out.addAll(e.getValue());
        }
        return out;
    }

    private static String str(JsonObject o, String key, String fallback) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : fallback;
    }

    private static int num(JsonObject o, String key, int fallback) {
        try {
            return o.has(key) ? o.get(key).getAsInt() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
