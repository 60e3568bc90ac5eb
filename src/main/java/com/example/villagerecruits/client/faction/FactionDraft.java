/*
 * Holds an editable copy of one faction definition and converts it to and from JSON. of reads each
 * known key into plain fields and into nested GearDraft and RelationDraft objects, each of which
 * keeps its loaded source object. toJson and the nested toJson methods start from deep copies of
 * those sources, then overwrite or remove only the keys they own. Banner state can also be built
 * into a banner ItemStack or read back from one, and the gear lists feed gearCount and gearModIds.
 * Callers change the public fields directly between loading and saving.
 */
package com.example.villagerecruits.client.faction;

import com.example.villagerecruits.special.FactionStance;
import com.example.villagerecruits.special.PlayerStance;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The in-memory working copy of a faction while a wizard is open. Class fields are
 * edited directly and only merged into a JsonObject at save time, so the original
 * JSON is preserved as a base and every field the wizard doesn't edit round-trips
 * untouched.
 */
@OnlyIn(Dist.CLIENT)
public final class FactionDraft {

    public static final int MAX_NAMES = 5;

    /** Slot id (no namespace) — prefixed to vr_ingame at save. Empty when new. */
    public String id;
    /** True when this draft was loaded from an existing file. */
    public boolean existing;

    // ── editable state — these drive the UI, and are merged into {@link #toJson} at save. ──
    public final List<String> names = new ArrayList<>();
    /**
     * Loading raises stored values below 1 to 1; toJson writes this key every time.
     */
    public int weight = 1;

    /** Banner base colour name (a vanilla DyeColor), or null = unset. */
    public String bannerBase = null;
    /**
     * Saved only while bannerBase is non-null; with a null base any layers here are discarded at
     * save.
     */
    public final List<BannerLayer> bannerLayers = new ArrayList<>();

    /** Team colour name, or null = unset. */
    public String teamColor = null;
    /** Unit colour override, or null = unset. */
    public String unitColor = null;

    /**
     * Always written, lowercased, even when the loaded file had no player_stance.
     */
    public PlayerStance playerStance = PlayerStance.NEUTRAL;
    /**
     * Boxed so that null can mean the key is left out; toJson removes cost_multiplier when this is
     * null.
     */
    public Double costMultiplier = null;

    /**
     * melee and ranged are saved directly under equipment and the four armour lists under
     * equipment.armor; an empty list removes its key.
     */
    public final List<GearDraft> melee = new ArrayList<>();
    public final List<GearDraft> ranged = new ArrayList<>();
    public final List<GearDraft> head = new ArrayList<>();
    public final List<GearDraft> chest = new ArrayList<>();
    public final List<GearDraft> legs = new ArrayList<>();
    public final List<GearDraft> feet = new ArrayList<>();
    /**
     * Saved only when false; true is expressed by leaving free_ammo out.
     */
    public boolean freeAmmo = true;

    /** Mod ids written to requires_mods. */
    public final List<String> requiresMods = new ArrayList<>();

    /** Selected buildings, by key. */
    public final LinkedHashSet<String> buildings = new LinkedHashSet<>();

    /** RelationDrafts keyed by other faction id (plain). */
    public final Map<String, RelationDraft> relations = new LinkedHashMap<>();

    /** The loaded file untouched — the merge base for {@link #toJson}. */
    private JsonObject original = null;

    /** One banner pattern layer. */
    public record BannerLayer(String pattern, String color) {}

    /**
     * Private so drafts come only from blank or of, which set id and existing together.
     */
    private FactionDraft(String id, boolean existing) {
        this.id = id;
        this.existing = existing;
    }

    /** A blank draft for a brand-new faction. */
    public static FactionDraft blank() { return new FactionDraft("", false); }

    /** Inflates a draft from an existing file. Unknown fields survive via {@link #original}. */
    public static FactionDraft of(String id, JsonObject json) {
        FactionDraft d = new FactionDraft(id, true);
        d.original = json;
        // All fields in this block share one try, so the first malformed value ends it: keys read
        // before keep their values, later ones keep defaults. A non-numeric weight, for example,
        // leaves names filled but team_color, unit_color and the banner unread.
        try {
            if (json.has("name_pool"))
                for (JsonElement e : json.getAsJsonArray("name_pool")) d.names.add(e.getAsString());
            if (json.has("weight")) d.weight = Math.max(1, json.get("weight").getAsInt());
            if (json.has("team_color")) d.teamColor = json.get("team_color").getAsString();
            if (json.has("unit_color")) d.unitColor = json.get("unit_color").getAsString();
            if (json.has("cost_multiplier")) d.costMultiplier = json.get("cost_multiplier").getAsDouble();
            if (json.has("free_ammo")) d.freeAmmo = json.get("free_ammo").getAsBoolean();
            if (json.has("player_stance")) d.playerStance = PlayerStance.parse(json.get("player_stance").getAsString());

            if (json.has("banner")) {
                JsonObject banner = json.getAsJsonObject("banner");
                // A banner object without base still sets bannerBase to white, so toJson writes
                // the banner back with an explicit base.
                d.bannerBase = banner.has("base") ? banner.get("base").getAsString() : "white";
                if (banner.has("patterns"))
                    for (JsonElement pe : banner.getAsJsonArray("patterns")) {
                        JsonObject p = pe.getAsJsonObject();
                        // A layer missing pattern throws here and ends the try with earlier layers
                        // kept; a missing color becomes white.
                        d.bannerLayers.add(new BannerLayer(
                            p.get("pattern").getAsString(),
                            p.has("color") ? p.get("color").getAsString() : "white"));
                    }
            }
        } catch (Exception ignored) {} // keep whatever was read before a malformed field

        // Gear, relations, mods and buildings are read outside the try, each with its own guards,
        // so a bad scalar field above never blocks them.
        JsonObject eq = obj(json, "equipment");
        readGear(eq, "melee", d.melee);
        readGear(eq, "ranged", d.ranged);
        // obj returns null when a section is missing, and readGear returns early on a null parent,
        // so absent sections leave the lists empty.
        JsonObject armor = obj(eq, "armor");
        readGear(armor, "head", d.head);
        readGear(armor, "chest", d.chest);
        readGear(armor, "legs", d.legs);
        readGear(armor, "feet", d.feet);

        JsonObject rel = obj(json, "relations");
        if (rel != null)
            for (Map.Entry<String, JsonElement> e : rel.entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                // Keys are lowercased, so Foo and foo collapse into one entry and the one iterated
                // last wins; non-object values are skipped and vanish on save.
                d.relations.put(e.getKey().toLowerCase(Locale.ROOT),
                    RelationDraft.of(e.getValue().getAsJsonObject()));
            }

        if (json.has("requires_mods") && json.get("requires_mods").isJsonArray())
            for (JsonElement e : json.getAsJsonArray("requires_mods")) {
                try {
                    String modId = e.getAsString();
                    // Duplicates and blank strings are dropped; a non-string element throws and is
                    // skipped on its own without ending the loop.
                    if (modId != null && !modId.isBlank() && !d.requiresMods.contains(modId))
                        d.requiresMods.add(modId);
                } catch (Exception ignored) {}
            }

        if (json.has("buildings") && json.get("buildings").isJsonArray())
            for (JsonElement e : json.getAsJsonArray("buildings")) {
                try {
                    String key = e.getAsString();
                    // The LinkedHashSet drops repeated keys while keeping first-seen order.
                    if (key != null && !key.isBlank()) d.buildings.add(key);
                } catch (Exception ignored) {}
            }
        return d;
    }

    private static void readGear(JsonObject parent, String key, List<GearDraft> out) {
        // A missing parent, missing key or non-array value leaves out unchanged; entries that are
        // not objects or have no usable item string are skipped.
        if (parent == null || !parent.has(key) || !parent.get(key).isJsonArray()) return;
        for (JsonElement e : parent.getAsJsonArray(key)) {
            if (!e.isJsonObject()) continue;
            GearDraft g = GearDraft.of(e.getAsJsonObject());
            if (g != null) out.add(g);
        }
    }

    // ── serialise ────────────────────────────────────────────────────────────

    /** Merges the editable state into {@link #original} (untouched fields preserved) and returns it. */
    public JsonObject toJson() {
        // Working on a deep copy keeps original intact, so toJson can be called repeatedly on the
        // same base.
        JsonObject root = original != null ? original.deepCopy() : new JsonObject();

        JsonArray pool = new JsonArray();
        for (String n : names) pool.add(n);
        // name_pool, weight and player_stance are written every time, the pool even when empty.
        root.add("name_pool", pool);
        root.addProperty("weight", weight);
        root.addProperty("player_stance", playerStance.name().toLowerCase(Locale.ROOT));

        // The banner object is rebuilt from base and patterns alone, so any other keys under
        // banner in the loaded file are not kept.
        if (bannerBase != null) {
            JsonObject banner = new JsonObject();
            banner.addProperty("base", bannerBase);
            JsonArray layers = new JsonArray();
            for (BannerLayer lay : bannerLayers) {
                JsonObject p = new JsonObject();
                p.addProperty("pattern", lay.pattern());
                p.addProperty("color", lay.color());
                layers.add(p);
            }
            banner.add("patterns", layers);
            root.add("banner", banner);
        } else root.remove("banner");

        if (teamColor != null) root.addProperty("team_color", teamColor); else root.remove("team_color");
        if (unitColor != null) root.addProperty("unit_color", unitColor); else root.remove("unit_color");
        if (costMultiplier != null) root.addProperty("cost_multiplier", costMultiplier);
        else root.remove("cost_multiplier");
        if (!freeAmmo) root.addProperty("free_ammo", false); else root.remove("free_ammo");

        if (requiresMods.isEmpty()) root.remove("requires_mods");
        else {
            JsonArray mods = new JsonArray();
            for (String modId : requiresMods) mods.add(modId);
            root.add("requires_mods", mods);
        }
        if (buildings.isEmpty()) root.remove("buildings");
        else {
            JsonArray selected = new JsonArray();
            for (String key : buildings) selected.add(key);
            root.add("buildings", selected);
        }

        writeEquipment(root);
        writeRelations(root);
        return root;
    }

    private void writeEquipment(JsonObject root) {
        // The equipment and armor objects from the copy are reused, so unknown keys inside them
        // survive; each is removed only if it ends up with no keys at all.
        JsonObject eq = root.has("equipment") && root.get("equipment").isJsonObject()
            ? root.getAsJsonObject("equipment") : new JsonObject();
        putGear(eq, "melee", this.melee);
        putGear(eq, "ranged", this.ranged);
        JsonObject armor = eq.has("armor") && eq.get("armor").isJsonObject()
            ? eq.getAsJsonObject("armor") : new JsonObject();
        putGear(armor, "head", this.head);
        putGear(armor, "chest", this.chest);
        putGear(armor, "legs", this.legs);
        putGear(armor, "feet", this.feet);
        // With only melee filled and no other keys, armor ends empty and is dropped, leaving
        // equipment holding just melee.
        if (armor.size() > 0) eq.add("armor", armor); else eq.remove("armor");
        if (eq.size() > 0) root.add("equipment", eq); else root.remove("equipment");
    }

    private static void putGear(JsonObject parent, String key, List<GearDraft> list) {
        if (list.isEmpty()) { parent.remove(key); return; }
        JsonArray arr = new JsonArray();
        for (GearDraft g : list) arr.add(g.toJson());
        parent.add(key, arr);
    }

    private void writeRelations(JsonObject root) {
        // Unlike equipment, relations is rebuilt from a fresh object, so any key not in the map,
        // including non-object entries skipped at load, is removed.
        JsonObject rel = new JsonObject();
        for (Map.Entry<String, RelationDraft> e : relations.entrySet()) {
            JsonObject j = e.getValue().toJson();
            // A null from RelationDraft.toJson means an empty relation that was never loaded, and
            // its key is left out.
            if (j != null) rel.add(e.getKey(), j);
        }
        if (rel.size() > 0) root.add("relations", rel); else root.remove("relations");
    }

    // ── banner helpers ───────────────────────────────────────────────────────

    /** Builds a banner ItemStack from base + layers by applying real NBT. */
    public ItemStack toBannerStack() {
        // An unset base falls back to white, and the registry is asked for
        // minecraft:<base>_banner, e.g. minecraft:red_banner for red.
        String base = bannerBase != null ? bannerBase : "white";
        Item item = ForgeRegistries.ITEMS.getValue(
            ResourceLocation.fromNamespaceAndPath("minecraft", base + "_banner"));
        // An unknown base name yields null from the registry, and the fixed fallback item is used
        // instead.
        if (item == null) item = Items.f_42660_;
        ItemStack stack = new ItemStack(item);
        ListTag list = new ListTag();
        for (BannerLayer lay : bannerLayers) {
            // WHITE is passed as the fallback for a layer colour the lookup does not recognise.
            DyeColor col = DyeColor.m_41057_(lay.color(), DyeColor.WHITE);
            CompoundTag p = new CompoundTag();
            p.m_128359_("Pattern", lay.pattern());
            p.m_128405_("Color", col.m_41060_());
            list.add(p);
        }
        // The built list always replaces BlockEntityTag.Patterns, and an empty layer list still
        // writes an empty list.
        stack.m_41698_("BlockEntityTag").m_128365_("Patterns", list);
        return stack;
    }

    /** Reads base + patterns from a vanilla banner ItemStack into this draft. */
    public boolean copyBannerFrom(ItemStack stack) {
        // All three checks run before any field changes, so a rejected stack leaves the draft as
        // it was.
        if (!(stack.m_41720_() instanceof BannerItem)) return false;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (key == null || !key.m_135815_().endsWith("_banner")) return false;
        // Strips the suffix from the registry path, so red_banner gives red; only the path is
        // checked, not the namespace.
        String baseName = key.m_135815_().substring(0, key.m_135815_().length() - "_banner".length());
        if (DyeColor.m_41057_(baseName, null) == null) return false;
        this.bannerBase = baseName;
        // Layers are cleared even when the stack carries no pattern data, so copying a plain
        // banner leaves only its base.
        bannerLayers.clear();
        CompoundTag beTag = stack.m_41737_("BlockEntityTag");
        if (beTag != null && beTag.m_128425_("Patterns", 9)) {
            ListTag list = beTag.m_128437_("Patterns", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag p = list.m_128728_(i);
                // Each stored numeric colour is mapped back to a DyeColor and kept in its string
                // form, the same form toJson writes.
                DyeColor c = DyeColor.m_41053_(p.m_128451_("Color"));
                bannerLayers.add(new BannerLayer(p.m_128461_("Pattern"), c.m_41065_()));
            }
        }
        return true;
    }

    /** Total gear entries across all gear slots. */
    public int gearCount() {
        int n = 0;
        // Sums the list each GearSlot value returns for this draft.
        for (GearSlot s : GearSlot.values()) n += s.listIn(this).size();
        return n;
    }

    /** Mod namespaces this faction needs (every gear item + ammo), excluding minecraft. */
    public List<String> gearModIds() {
        // A LinkedHashSet keeps each namespace once in first-seen order, checking item then ammo
        // for each entry.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (GearSlot s : GearSlot.values())
            for (GearDraft g : s.listIn(this)) {
                addNamespace(out, g.itemId);
                addNamespace(out, g.ammoId);
            }
        // minecraft is removed after collecting, so it never appears even if every item is
        // vanilla.
        out.remove("minecraft");
        return new ArrayList<>(out);
    }

    private static void addNamespace(Set<String> out, String itemId) {
        if (itemId == null) return;
        int colon = itemId.indexOf(':');
        // Ids with no colon, or starting with one, add nothing; examplemod:spear adds examplemod.
        if (colon <= 0) return;
        out.add(itemId.substring(0, colon));
    }

    // ── GearDraft ────────────────────────────────────────────────────────────

    /** One equipment/weapon entry. */
    public static final class GearDraft {
        public String itemId;
        /**
         * Clamped to 1..3 on load and written on every save.
         */
        public int tier = 1;
        /**
         * Only positive integer amounts are kept on load; insertion order is the order costLabel
         * shows.
         */
        public final Map<String, Integer> cost = new LinkedHashMap<>();
        public String ammoId = null;
        /**
         * The entry's loaded object, used as the save base so unknown keys on a gear entry
         * survive.
         */
        private JsonObject original = null;

        public GearDraft(String itemId) { this.itemId = itemId; }

        static GearDraft of(JsonObject json) {
            String item = FactionDraft.str(json, "item");
            // An entry without an item string is rejected with null, and readGear drops it.
            if (item == null) return null;
            GearDraft g = new GearDraft(item);
            g.original = json;
            // Out-of-range tiers clamp: 5 becomes 3, while 0 or a missing value becomes 1.
            g.tier = Math.max(1, Math.min(3, FactionDraft.intOr(json, "tier", 1)));
            g.ammoId = FactionDraft.str(json, "ammo");
            if (json.has("cost") && json.get("cost").isJsonObject())
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("cost").entrySet()) {
                    try {
                        int amt = e.getValue().getAsInt();
                        // Zero and negative costs are dropped, so they disappear from the saved
                        // file.
                        if (amt > 0) g.cost.put(e.getKey(), amt);
                    } catch (Exception ignored) {} // skip non-integer values
                }
            return g;
        }

        JsonObject toJson() {
            JsonObject root = original != null ? original.deepCopy() : new JsonObject();
            root.addProperty("tier", tier);
            root.addProperty("item", itemId);
            // The cost object is rebuilt from the map, so keys dropped on load stay dropped.
            if (cost.isEmpty()) root.remove("cost");
            else {
                JsonObject c = new JsonObject();
                for (Map.Entry<String, Integer> e : cost.entrySet()) c.addProperty(e.getKey(), e.getValue());
                root.add("cost", c);
            }
            if (ammoId != null) root.addProperty("ammo", ammoId);
            else root.remove("ammo");
            return root;
        }

        /** A one-item stack for an ItemSlot/preview, or empty if the id doesn't resolve. */
        public ItemStack stack() {
            // lookup returns null for a bad or unregistered id, giving an empty stack rather than
            // throwing.
            Item it = lookup(itemId);
            return it == null ? ItemStack.f_41583_ : new ItemStack(it);
        }

        public boolean resolves() { return lookup(itemId) != null; }

        /** Human item name for a row label. */
        public String itemLabel() {
            Item it = lookup(itemId);
            // Falls back to the raw id so an unresolved item still gets a label.
            return it == null ? itemId : new ItemStack(it).m_41786_().getString();
        }

        /** A compact cost summary for a row, e.g. "1 wood, 5 gold". */
        public String costLabel() {
            if (cost.isEmpty()) return "free";
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Integer> e : cost.entrySet()) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(e.getValue()).append(' ').append(CostKeys.label(e.getKey()));
            }
            return sb.toString();
        }
    }

    // ── RelationDraft ────────────────────────────────────────────────────────

    /** One directed stance toward another faction. */
    public static final class RelationDraft {
        /**
         * UNSET together with bias 0.0 counts as empty.
         */
        public FactionStance initial = FactionStance.UNSET;
        public double bias = 0.0;
        private JsonObject original = null;

        static RelationDraft of(JsonObject json) {
            RelationDraft r = new RelationDraft();
            r.original = json;
            // str yields null when initial is missing or not a string, and that null goes straight
            // to FactionStance.parse.
            r.initial = FactionStance.parse(FactionDraft.str(json, "initial"));
            try {
                // A loaded bias outside [-1, 1] is clamped, so 2.5 becomes 1.0; a value that is
                // not a number keeps 0.0.
                if (json.has("bias")) r.bias = clamp(json.get("bias").getAsDouble());
            } catch (Exception ignored) {} // leave default
            return r;
        }

        public boolean isEmpty() { return initial == FactionStance.UNSET && bias == 0.0; }

        /** @return the relation JSON, or null to drop the key (empty and not loaded from a file). */
        JsonObject toJson() {
            // A relation loaded from the file is always written back, even when empty, so its key
            // survives with bias 0.0.
            if (isEmpty() && original == null) return null;
            JsonObject root = original != null ? original.deepCopy() : new JsonObject();
            // UNSET removes initial, while bias is written every time.
            if (initial == FactionStance.UNSET) root.remove("initial");
            else root.addProperty("initial", initial.name().toLowerCase(Locale.ROOT));
            root.addProperty("bias", bias);
            return root;
        }

        /** Nudges the bias by delta, rounded to one decimal and clamped to [-1, 1]. */
        public void nudgeBias(double delta) {
            // Rounding comes before clamping: 0.3 + 0.1 rounds to 0.4, and 1.0 + 0.1 rounds to
            // 1.1, then clamps to 1.0.
            bias = clamp(Math.round((bias + delta) * 10.0) / 10.0);
        }

        private static double clamp(double v) { return Math.max(-1.0, Math.min(1.0, v)); }
    }

    // ── shared helpers ───────────────────────────────────────────────────────

    /** Resolves a namespaced id to a registry item, or null. */
    private static Item lookup(String id) {
        // A null id, or one for which ResourceLocation.m_135820_ returns null, gives null;
        // containsKey keeps unregistered ids from resolving.
        ResourceLocation rl = id == null ? null : ResourceLocation.m_135820_(id);
        return (rl != null && ForgeRegistries.ITEMS.containsKey(rl))
            ? ForgeRegistries.ITEMS.getValue(rl) : null;
    }

    private static JsonObject obj(JsonObject json, String key) {
        return (json != null && json.has(key) && json.get(key).isJsonObject())
            ? json.getAsJsonObject(key) : null;
    }

    private static String str(JsonObject json, String key) {
        // Any conversion failure, such as an object or array value, returns null instead of
        // throwing.
        try { return (json != null && json.has(key)) ? json.get(key).getAsString() : null; }
        catch (Exception e) { return null; }
    }

    private static int intOr(JsonObject json, String key, int fallback) {
        // A missing key or a value that is not an int gives fallback.
        try { return (json != null && json.has(key)) ? json.get(key).getAsInt() : fallback; }
        catch (Exception e) { return fallback; }
    }

    /**
     * Slugs a free-text faction name into a path fragment — lowercase, runs of anything
     * non-alphanumeric to one underscore, ends trimmed, at most 32 characters.
     */
    public static String idFromName(String name) {
        // "  The Red Guard! " becomes "the red guard!", then "the_red_guard_", then
        // "the_red_guard" after the next line trims underscores.
        String s = name.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
        s = s.replaceAll("^_+|_+$", "");
        // The cut to 32 characters comes after the underscore trim.
        return s.length() > 32 ? s.substring(0, 32) : s;
    }

    /** The registry id this draft saves to — always the vr_ingame namespace. */
    public String fullId() {
        // Only id varies; the namespace is fixed whatever file the draft was loaded from.
        return "vr_ingame:" + id;
    }
}
