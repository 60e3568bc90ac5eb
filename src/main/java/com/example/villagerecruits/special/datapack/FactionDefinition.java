/*
 * Turns one faction JSON object into a value holding the name pool, draw weight, colors, banner
 * NBT, stances, relations and tiered gear. Hard errors, a reserved id or no usable name, throw,
 * while bad optional values are dropped or defaulted and reported by appending text to the
 * caller's warnings list. Optional arrays are read through arr, so an absent or non-array key
 * reads as empty instead of failing; other wrongly typed values, such as a gear entry that is not
 * an object, throw from the Gson accessors. Mod requirements are evaluated once during parsing,
 * and gear lists come back tier-sorted, which DatapackSpecialType relies on when it takes the
 * first entry of a tier.
 */
package com.example.villagerecruits.special.datapack;

import com.example.villagerecruits.special.FactionStance;
import com.example.villagerecruits.special.PlayerStance;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.ResourceLocationException;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The parsed, validated form of a faction JSON document.
 *
 * <p>Parsing is strict and validating: malformed documents throw from
 * {@link #parse}.</p>
 */
public final class FactionDefinition {

  /** Reserved relation key matching any faction without its own entry. */
  public static final String WILDCARD = "*";
  /** Reserved id for plain villages in relation annotations. */
  public static final String NORMAL = "normal";

  /** Inventory slots filled with ammo when an entry names none. */
  private static final List<Integer> DEFAULT_AMMO_SLOTS = List.of(6, 7, 8);

  /**
   * Full file location string with namespace and path; only the path is checked against the
   * reserved ids.
   */
  public final String id;
  /** Non-empty name pool. */
  public final List<String> namePool;
  /**
   * Draw weight, never below 1.
   */
  public final int weight;
  /** Uniform cost multiplier over every recruit cost, or {@code null}. */
  public final Double costMultiplier;
  public final ChatFormatting teamColor;
  /** Unit color as a dye id, or {@code null}. */
  public final Byte unitColor;
  /** Banner item NBT, or {@code null}. */
  public final CompoundTag banner;
  /**
   * Whatever PlayerStance.parse returns for player_stance, given null when the key is absent.
   */
  public final PlayerStance playerStance;
  /** Keyed by a registered faction id, {@link #NORMAL}, or {@link #WILDCARD}. */
  public final Map<String, Relation> relations;
  /**
   * Sorted by ascending tier, tiers clamped to 1 to 3, empty when the document lists none.
   */
  public final List<GearEntry> melee;
  public final List<GearEntry> ranged;
  /**
   * Holds HEAD, CHEST, LEGS and FEET lists only when equipment.armor exists; otherwise the map is
   * empty and slot lookups return null.
   */
  public final Map<EquipmentSlot, List<GearEntry>> armor;
  /** Whether this faction's ranged ammo is refilled for free. */
  public final boolean freeAmmo;
  /** Structure ids ({@code namespace:path}), already validated as parseable. */
  public final List<String> buildings;

  /**
   * Fixed at parse time from requires_mods and not rechecked afterwards.
   */
  private final boolean modsPresent;

  /** One tier of one equipment slot, with optional ammo. */
  public record GearEntry(int tier, Item item, GearCost cost, Item ammo, List<Integer> ammoSlots) {}

  /** One side of a relation annotation: initial stance plus its bias. */
  public record Relation(FactionStance initial, double bias) {}

  private FactionDefinition(String id, List<String> namePool, int weight, Double costMultiplier,
      ChatFormatting teamColor, Byte unitColor, CompoundTag banner, PlayerStance playerStance,
      Map<String, Relation> relations, List<GearEntry> melee, List<GearEntry> ranged,
      Map<EquipmentSlot, List<GearEntry>> armor, boolean freeAmmo, List<String> buildings,
      boolean modsPresent) {
    this.id = id;
    this.namePool = namePool;
    this.weight = weight;
    this.costMultiplier = costMultiplier;
    this.teamColor = teamColor;
    this.unitColor = unitColor;
    this.banner = banner;
    this.playerStance = playerStance;
    this.relations = relations;
    this.melee = melee;
    this.ranged = ranged;
    this.armor = armor;
    this.freeAmmo = freeAmmo;
    this.buildings = buildings;
    this.modsPresent = modsPresent;
  }

  /** {@code requires_mods} are checked at parse time. */
  public boolean modsPresent() {
    return modsPresent;
  }

  /**
   * Parse one faction document. Throws {@link IllegalArgumentException} for a
   * reserved id or a missing or empty {@code name_pool}.
   */
  public static FactionDefinition parse(ResourceLocation file, JsonObject json, List<String> warnings) {
    String id = file.toString();
    // Only the path is checked: "normal" in any case and "*" would collide with the relation keys
    // for plain villages and the wildcard.
    if (NORMAL.equalsIgnoreCase(file.m_135815_()) || WILDCARD.equals(file.m_135815_())) {
      throw new IllegalArgumentException("'" + file.m_135815_() + "' is a reserved faction id");
    }

    List<String> namePool = new ArrayList<>();
    // Blank names are dropped, so a pool of only blank strings still counts as empty and throws; a
    // missing or non-array name_pool reads as empty too.
    for (JsonElement e : arr(json, "name_pool")) {
      String s = e.getAsString();
      if (s != null && !s.isBlank()) namePool.add(s);
    }
    if (namePool.isEmpty()) {
      throw new IllegalArgumentException("'name_pool' is required and must not be empty");
    }

    boolean modsPresent = true;
    // A single unloaded mod id marks the faction unavailable; an absent list leaves it available.
    for (JsonElement e : arr(json, "requires_mods")) {
      if (!ModList.get().isLoaded(e.getAsString())) { modsPresent = false; break; }
    }

    // A weight of 0 or -5 becomes 1, and a missing key also gives 1.
    int weight = json.has("weight") ? Math.max(1, json.get("weight").getAsInt()) : 1;
    Double costMultiplier = json.has("cost_multiplier") ? json.get("cost_multiplier").getAsDouble() : null;
    // free_ammo defaults to true when the key is absent.
    boolean freeAmmo = !json.has("free_ammo") || json.get("free_ammo").getAsBoolean();

    List<String> buildings = new ArrayList<>();
    for (JsonElement e : arr(json, "buildings")) {
      String key = e.getAsString();
      if (key == null || key.isBlank()) continue;
      try {
        // Kept in the ResourceLocation's own string form; ids it rejects are skipped with a
        // warning instead of failing the document.
        buildings.add(ResourceLocation.parse(key).toString());
      } catch (IllegalArgumentException | ResourceLocationException ex) {
        warnings.add("skipped invalid building id '" + key + "'");
      }
    }

    ChatFormatting teamColor = null;
    if (json.has("team_color")) {
      // A name the lookup does not resolve, or one that fails m_126664_, is warned about and
      // dropped, leaving the plain color.
      teamColor = ChatFormatting.m_126657_(json.get("team_color").getAsString());
      if (teamColor == null || !teamColor.m_126664_()) {
        warnings.add("unknown team_color '" + json.get("team_color").getAsString() + "'");
        teamColor = null;
      }
    }

    Byte unitColor = null;
    if (json.has("unit_color")) {
      // An unknown dye name leaves unitColor null; a known one is stored as its m_41060_ value
      // cast to byte.
      DyeColor dye = dye(json.get("unit_color").getAsString());
      if (dye == null) warnings.add("unknown unit_color '" + json.get("unit_color").getAsString() + "'");
      else unitColor = (byte) dye.m_41060_();
    }

    CompoundTag banner = json.has("banner") ? parseBanner(json.getAsJsonObject("banner"), warnings) : null;
    PlayerStance playerStance = PlayerStance.parse(
        json.has("player_stance") ? json.get("player_stance").getAsString() : null);

    Map<String, Relation> relations = new LinkedHashMap<>();
    if (json.has("relations")) {
      for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("relations").entrySet()) {
        JsonObject r = e.getValue().getAsJsonObject();
        FactionStance init = FactionStance.parse(r.has("initial") ? r.get("initial").getAsString() : null);
        // bias is clamped, e.g. 2.5 becomes 1.0 and -3 becomes -1.0; absent means 0.
        double bias = r.has("bias") ? clamp(r.get("bias").getAsDouble()) : 0.0;
        // Keys are lower-cased to match the lower-cased lookup in DatapackSpecialType; two keys
        // differing only in case collapse, and the later one wins.
        relations.put(e.getKey().toLowerCase(java.util.Locale.ROOT), new Relation(init, bias));
      }
    }

    // A missing equipment section acts as an empty object, giving empty melee and ranged lists.
    JsonObject eq = json.has("equipment") ? json.getAsJsonObject("equipment") : new JsonObject();
    List<GearEntry> melee = parseGear(eq, "melee", warnings);
    List<GearEntry> ranged = parseGear(eq, "ranged", warnings);
    Map<EquipmentSlot, List<GearEntry>> armor = new EnumMap<>(EquipmentSlot.class);
    // Slots get lists only when the armor object exists; a slot key missing inside it gives an
    // empty list.
    if (eq.has("armor")) {
      JsonObject a = eq.getAsJsonObject("armor");
      armor.put(EquipmentSlot.HEAD, parseGear(a, "head", warnings));
      armor.put(EquipmentSlot.CHEST, parseGear(a, "chest", warnings));
      armor.put(EquipmentSlot.LEGS, parseGear(a, "legs", warnings));
      armor.put(EquipmentSlot.FEET, parseGear(a, "feet", warnings));
    }

    // Name pool, relations and buildings are copied here; parseGear already returned copied gear
    // lists.
    return new FactionDefinition(id, List.copyOf(namePool), weight, costMultiplier, teamColor, unitColor,
        banner, playerStance, Map.copyOf(relations), melee, ranged, armor, freeAmmo, List.copyOf(buildings),
        modsPresent);
  }

  // ---- Gear entries --------------------------------------------------------

  private static List<GearEntry> parseGear(JsonObject parent, String key, List<String> warnings) {
    List<GearEntry> out = new ArrayList<>();
    for (JsonElement e : arr(parent, key)) {
      // Each entry must be a JSON object; anything else throws out of parse.
      JsonObject o = e.getAsJsonObject();
      // Entries without an item, or with an unregistered one, are skipped with a warning rather
      // than thrown.
      if (!o.has("item")) { warnings.add("skipped a " + key + " entry: no 'item'"); continue; }
      String itemId = o.get("item").getAsString();
      Item item = item(itemId);
      if (item == null) { warnings.add("skipped " + key + " entry: unknown item '" + itemId + "'"); continue; }
      // Tier defaults to 1 and is clamped into 1 to 3, e.g. 5 becomes 3 and 0 becomes 1.
      int tier = Math.max(1, Math.min(3, o.has("tier") ? o.get("tier").getAsInt() : 1));
      Map<String, Integer> raw = new LinkedHashMap<>();
      if (o.has("cost")) {
        for (Map.Entry<String, JsonElement> c : o.getAsJsonObject("cost").entrySet()) {
          // Counter names and amounts are kept in document order for GearCost.of.
          raw.put(c.getKey(), c.getValue().getAsInt());
        }
      }
      // Warn about cost counters nothing ever credits: such an entry can never be bought.
      GearCost cost = GearCost.of(raw);
      for (String unknown : cost.unknownCounters()) {
        warnings.add("'" + itemId + "' costs '" + unknown
            + "', which no production ever credits - this piece can never be bought");
      }
      Item ammo = null;
      if (o.has("ammo")) {
        ammo = item(o.get("ammo").getAsString());
        // An unknown ammo id only warns; the entry is kept with null ammo, so refillAmmo does
        // nothing for it.
        if (ammo == null) warnings.add("unknown ammo '" + o.get("ammo").getAsString() + "'");
      }
      List<Integer> slots = new ArrayList<>();
      for (JsonElement s : arr(o, "ammo_slots")) slots.add(s.getAsInt());
      // No ammo_slots listed means the shared default slots 6, 7 and 8.
      if (slots.isEmpty()) slots = DEFAULT_AMMO_SLOTS;
      out.add(new GearEntry(tier, item, cost, ammo, List.copyOf(slots)));
    }
    // The sort is stable, so entries sharing a tier keep document order and the first of them is
    // the one entryFor picks.
    out.sort(Comparator.comparingInt(GearEntry::tier));
    return List.copyOf(out);
  }

  // ---- Banner --------------------------------------------------------------

  /**
   * {@code {"base": <dye>, "patterns": [{"pattern": <id>, "color": <dye>}]}} -
   * built into the NBT of a named banner item stack.
   */
  private static CompoundTag parseBanner(JsonObject json, List<String> warnings) {
    // base defaults to white when absent; an unrecognised name also falls back to white, with a
    // warning.
    DyeColor base = json.has("base") ? dye(json.get("base").getAsString()) : DyeColor.WHITE;
    if (base == null) { warnings.add("unknown banner base color; defaulting to white"); base = DyeColor.WHITE; }
    // The banner item is looked up as minecraft:<color>_banner; a null result falls back to
    // Items.f_42660_.
    Item bannerItem = ForgeRegistries.ITEMS.getValue(
        ResourceLocation.fromNamespaceAndPath("minecraft", base.m_41065_() + "_banner"));
    ItemStack stack = new ItemStack(bannerItem != null ? bannerItem : Items.f_42660_);
    stack.m_41714_(Component.m_237113_("Faction Banner"));
    ListTag patterns = new ListTag();
    for (JsonElement e : arr(json, "patterns")) {
      JsonObject p = e.getAsJsonObject();
      String code = p.get("pattern").getAsString();
      // Pattern codes are compared with each registered pattern's m_58579_ value; unmatched codes
      // are skipped with a warning.
      if (!isKnownPattern(code)) { warnings.add("unknown banner pattern code '" + code + "'"); continue; }
      // A missing or unknown pattern color becomes white without any warning.
      DyeColor c = p.has("color") ? dye(p.get("color").getAsString()) : DyeColor.WHITE;
      if (c == null) c = DyeColor.WHITE;
      CompoundTag t = new CompoundTag();
      t.m_128359_("Pattern", code);
      t.m_128405_("Color", c.m_41060_());
      patterns.add(t);
    }
    // Patterns go under BlockEntityTag on the stack, and the result of m_41739_ on a fresh
    // CompoundTag is what the definition keeps.
    stack.m_41698_("BlockEntityTag").m_128365_("Patterns", patterns);
    return stack.m_41739_(new CompoundTag());
  }

  private static boolean isKnownPattern(String code) {
    if (code == null) return false;
    for (BannerPattern p : BuiltInRegistries.f_256878_) {
      if (p.m_58579_().equals(code)) return true;
    }
    return false;
  }

  // ---- Small helpers -------------------------------------------------------

  private static DyeColor dye(String s) {
    if (s == null) return null;
    // Trimmed and lower-cased first, so " Red " and "RED" resolve alike; callers treat a null
    // result as an unknown color.
    return DyeColor.m_41057_(s.trim().toLowerCase(java.util.Locale.ROOT), null);
  }

  private static Item item(String id) {
    ResourceLocation rl = ResourceLocation.m_135820_(id);
    // Null when the location is null or the item registry lacks that key, so callers can warn and
    // skip.
    return rl == null || !ForgeRegistries.ITEMS.containsKey(rl) ? null : ForgeRegistries.ITEMS.getValue(rl);
  }

  private static double clamp(double v) {
    return Math.max(-1.0, Math.min(1.0, v));
  }

  private static com.google.gson.JsonArray arr(JsonObject o, String key) {
    // A null object, an absent key or a non-array value all read as a fresh empty array, which is
    // what makes these lists optional.
    return o != null && o.has(key) && o.get(key).isJsonArray()
        ? o.getAsJsonArray(key) : new com.google.gson.JsonArray();
  }
}
