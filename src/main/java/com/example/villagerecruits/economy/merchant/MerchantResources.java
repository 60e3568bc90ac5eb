package com.example.villagerecruits.economy.merchant;

import com.example.villagerecruits.armory.auto.DoctrineMaterials;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.TowerFoundation;
import com.example.villagerecruits.structures.production.ProductionYields;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The merchant trade catalogue. Each tradeable resource maps to a
 * {@link ResourceFamily} (building resources) or a weapon-stock item key
 * (equipment resources).
 *
 * <p>The static catalogue {@code all()} holds 16 resources.</p>
 */
public final class MerchantResources {
    private MerchantResources() {}

    /** Resource category: building material or weapon/equipment stock. */
    public enum Category { BUILD, WEAPON }

    /** One tradeable resource. {@code family} set for BUILD, null for WEAPON. */
    public static final class Res {
        public final String key;          // stable id (BUILD family name, or weapon item key)
        public final Category category;
        public final String display;      // UI label
        public final ResourceFamily family; // BUILD only
        public final double valueWeight;  // price weight; scales the base units-per-emerald rate

        Res(String key, Category category, String display, ResourceFamily family,
            double valueWeight) {
            this.key = key;
            this.category = category;
            this.display = display;
            this.family = family;
            this.valueWeight = valueWeight;
        }

        public boolean isBuild() { return category == Category.BUILD; }
        /** Emerald is held as stock only; the merchant neither buys nor sells it. */
        public boolean isStockOnly() { return "minecraft:emerald".equals(key); }
    }

    /** The 16 static tradeable resources, in page order. */
    private static final List<Res> ALL = new ArrayList<>();
    static {
        // Material/building families.
        ALL.add(new Res("WOOD", Category.BUILD, "Wood", ResourceFamily.WOOD, 1.0));
        ALL.add(new Res("STONE", Category.BUILD, "Stone", ResourceFamily.STONE, 1.0));
        ALL.add(new Res("SAND", Category.BUILD, "Sand", ResourceFamily.SAND, 1.0));
        ALL.add(new Res("WOOL", Category.BUILD, "Wool", ResourceFamily.WOOL, 1.0));
        // Equipment — weapon-stock keys.
        ALL.add(new Res("iron_ingot", Category.WEAPON, "Iron", null, 0.55));
        ALL.add(new Res("copper_ingot", Category.WEAPON, "Copper", null, 1.3));
        ALL.add(new Res("gold_ingot", Category.WEAPON, "Gold", null, 0.34));
        ALL.add(new Res("minecraft:coal", Category.WEAPON, "Coal", null, 1.3));
        ALL.add(new Res("minecraft:diamond", Category.WEAPON, "Diamond", null, 0.15));
        ALL.add(new Res("minecraft:emerald", Category.WEAPON, "Emerald", null, 0.12));
        ALL.add(new Res("minecraft:gunpowder", Category.WEAPON, "Gunpowder", null, 1.1));
        ALL.add(new Res("minecraft:redstone", Category.WEAPON, "Redstone", null, 1.2));
        ALL.add(new Res("minecraft:lapis_lazuli", Category.WEAPON, "Lapis", null, 1.2));
        // Leather and food stock.
        ALL.add(new Res("leather", Category.WEAPON, "Leather", null, 1.0));
        ALL.add(new Res("food_grain", Category.WEAPON, "Grain", null, 3.0));
        ALL.add(new Res("food_meat", Category.WEAPON, "Meat", null, 2.0));
    }

    public static List<Res> all() { return ALL; }

    /**
     * Faction-aware catalogue: the static resources plus any extra keys the
     * faction's merchant data lists and, for AI villages, the doctrine
     * materials they want — resolved through {@link #byKey}.
     *
     * <p>Memoised per faction for 600 game ticks and cleared through
     * {@link #invalidate}, so repeated calls return the same list.</p>
     */
    private static final Map<String, List<Res>> WANTED = new HashMap<>();
    private static final Map<String, Long> WANTED_AT = new HashMap<>();
    private static final long WANTED_TTL = 600L;

    public static void invalidate(String factionId) {
        if (factionId == null) { WANTED.clear(); WANTED_AT.clear(); }
        else { WANTED.remove(factionId); WANTED_AT.remove(factionId); }
    }

    public static List<Res> tradeablesFor(ServerLevel level, VillageFaction faction) {
        if (faction == null || faction.id == null) return ALL;
        long now = level == null ? 0L : level.m_46467_();
        Long at = WANTED_AT.get(faction.id);
        List<Res> cached = WANTED.get(faction.id);
        if (cached != null && at != null && now - at < WANTED_TTL) return cached;
        List<Res> out = new ArrayList<>(ALL);
        Set<String> seen = new HashSet<>();
        for (Res r : out) seen.add(r.key);
        // Append the extra keys not already in the catalogue.
        for (String key : extraKeysFor(level, faction)) {
            if (!seen.add(key)) continue;
            Res r = byKey(key);
            if (r != null) out.add(r);
        }
        WANTED.put(faction.id, out);
        WANTED_AT.put(faction.id, now);
        return out;
    }

    /** The extra keys from the faction's merchant data, plus doctrine materials for AI villages. */
    private static Set<String> extraKeysFor(ServerLevel level, VillageFaction faction) {
        Set<String> keys = new LinkedHashSet<>();
        try {
            keys.addAll(MerchantData.extraResources(faction.id));
            if (VillageFactionManager.isAiVillageFaction(faction.id)) {
                keys.addAll(DoctrineMaterials.wantedBy(level, faction));
            }
        } catch (Throwable ignored) {}
        return keys;
    }

    public static Res byKey(String key) {
        if (key == null) return null;
        for (Res r : ALL) if (r.key.equals(key)) return r;
        return dynamic(key);
    }

    /**
     * A Res for an item key that isn't in the static catalogue — built on
     * demand and cached. Any namespace resolves; display = the item's hover
     * name. A key that resolves to no item returns null.
     *
     * <p>The cache is a ConcurrentHashMap; two racing callers at worst build
     * the same entry twice.</p>
     */
    private static final Map<String, Res> DYNAMIC = new ConcurrentHashMap<>();

    public static Res dynamic(String counterKey) {
        if (counterKey == null || counterKey.isEmpty()) return null;
        Res cached = DYNAMIC.get(counterKey);
        if (cached != null) return cached;
        Item item = itemForId(counterKey);
        if (item == null) return null; // unresolvable key
        String display = new ItemStack(item).m_41786_().getString();
        Res r = new Res(counterKey, Category.WEAPON, display, null, 1.0);
        DYNAMIC.put(counterKey, r);
        return r;
    }

    /** Resolve a namespaced item id to its registered item, any namespace. */
    private static Item itemForId(String id) {
        if (id == null || id.indexOf(':') < 0) return null;
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        if (rl == null) return null;
        // Reject unknown ids and AIR.
        if (!ForgeRegistries.ITEMS.containsKey(rl)) return null;
        Item it = ForgeRegistries.ITEMS.getValue(rl);
        return it == null || it == Items.f_41852_ ? null : it;
    }

    /**
     * Resolve an item stack to its resource key (null = not a tradeable item):
     * family items by family name, ores by item id, counted goods by their
     * counter key — all via {@link ProductionYields#classify}.
     */
    public static String counterKeyOf(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        ProductionYields.Value v = ProductionYields.classify(stack);
        if (v.kind == ProductionYields.Kind.FAMILY
                && v.family != null) return v.family.name();
        if (v.kind == ProductionYields.Kind.ORE) {
            return ProductionYields.itemId(stack);
        }
        if (v.kind == ProductionYields.Kind.COUNT
                && v.counterKey != null) return v.counterKey;
        return null;
    }

    /** Resolve an item stack to the Res it adds to (null = not a tradeable resource). */
    public static Res resourceOf(ItemStack stack) {
        return byKey(counterKeyOf(stack));
    }

    /** The resource key a registry item id accounts under (null if unresolvable). */
    public static String tradeKeyForItemId(String itemId) {
        if (itemId == null || itemId.isEmpty()) return null;
        Item item = itemForId(itemId);
        if (item == null) return null;
        return counterKeyOf(new ItemStack(item));
    }

    public static List<Res> forCategory(Category cat) {
        List<Res> out = new ArrayList<>();
        for (Res r : ALL) if (r.category == cat) out.add(r);
        return out;
    }

    /** Whether the static resource count exceeds a slot budget. */
    public static boolean needsSplit(int slots) {
        return ALL.size() > Math.max(1, slots);
    }

    /** The underlying equipment-stock keys backing a weapon resource. */
    public static String[] stockKeys(Res res) {
        switch (res.key) {
            case "iron_ingot": return new String[] {"iron_ingot", "minecraft:raw_iron"};
            case "copper_ingot": return new String[] {"copper_ingot", "minecraft:raw_copper"};
            case "gold_ingot": return new String[] {"gold_ingot", "minecraft:raw_gold"};
            default: return new String[] {res.key};
        }
    }

    /** The item a weapon resource is represented by. */
    public static Item weaponItem(String key) {
        switch (key) {
            case "iron_ingot": return Items.f_42416_;
            case "copper_ingot": return Items.f_151052_;
            case "gold_ingot": return Items.f_42417_;
            case "minecraft:coal": return Items.f_42413_;
            case "minecraft:gunpowder": return Items.f_42403_;
            case "minecraft:diamond": return Items.f_42415_;
            case "minecraft:emerald": return Items.f_42616_;
            case "minecraft:redstone": return Items.f_42451_;
            case "minecraft:lapis_lazuli": return Items.f_42534_;
            case "leather": return Items.f_42454_;
            case "food_grain": return Items.f_42405_;
            case "food_meat": return Items.f_42579_;
            default: return itemForId(key); // other keys are registry ids
        }
    }

    /** Units of {@code res} physically held in {@code container}. */
    public static int countUnits(Container container, Res res) {
        int units = 0;
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack s = container.m_8020_(i);
            if (!s.m_41619_()) units += unitsOf(s, res);
        }
        return units;
    }

    /**
     * Remove about {@code units} of {@code res} from {@code container}:
     * single-unit items first, then dense ones (more than one unit per item).
     * A dense item is taken whole, so the removed count may exceed the request.
     * @return units actually removed (may be below the request if not held)
     */
    public static int removeUnits(Container container, Res res,
                                  int units) {
        if (units <= 0) return 0;
        int removed = 0;
        // pass 0 takes single-unit items, pass 1 dense (per item > 1) ones.
        for (int pass = 0; pass < 2 && removed < units; pass++) {
            final boolean densePass = pass == 1;
            for (int i = 0; i < container.m_6643_() && removed < units; i++) {
                ItemStack s = container.m_8020_(i);
                if (s.m_41619_()) continue;
                int per = unitsPerItemFor(s, res);
                if (per <= 0 || (per > 1) != densePass) continue;
                int need = units - removed;
                int take = Math.min(s.m_41613_(), (need + per - 1) / per);
                s.m_41774_(take);
                if (s.m_41619_()) container.m_6836_(i, ItemStack.f_41583_);
                removed += take * per;
            }
        }
        if (removed > 0) container.m_6596_();
        return removed;
    }

    /**
     * Demand multiplier for a build resource at a site: on sandy sites WOOD
     * is scaled to 0.45 and STONE to 0.8. 1.0 for everything else and for
     * non-build resources.
     */
    public static double demandScale(ServerLevel level, BlockPos pos,
                                     MerchantResources.Res res) {
        if (!res.isBuild()) return 1.0;
        if (!isSandy(level, pos)) return 1.0;
        switch (res.family) {
            case WOOD: return 0.45;
            case STONE: return 0.8;
            default: return 1.0;
        }
    }

    /** Whether the site's foundation block is one of the two sand-type blocks. */
    public static boolean isSandy(ServerLevel level, BlockPos pos) {
        Block b = TowerFoundation.foundationBlockFor(level, pos);
        return b == Blocks.f_49992_
            || b == Blocks.f_49993_;
    }

    /**
     * Whether this resource matters at this site: SAND only on sandy sites,
     * every other resource always.
     */
    public static boolean isNeeded(ServerLevel level, BlockPos pos,
                                   MerchantResources.Res res) {
        if (res.category == MerchantResources.Category.WEAPON) return true;
        if (res.family == ResourceFamily.SAND) return isSandy(level, pos);
        return true;
    }

    /** Units of {@code res} in the whole stack {@code s} (0 = not matched). */
    public static int unitsOf(ItemStack s, Res res) {
        return unitsPerItemFor(s, res) * s.m_41613_();
    }

    /** Per-item units of {@code res} in a stack (0 = not that resource). */
    private static int unitsPerItemFor(ItemStack s, Res res) {
        if (s.m_41619_()) return 0;
        if (res.isBuild()) {
            ProductionYields.Value v = ProductionYields.classify(s);
            return (v.kind
                    == ProductionYields.Kind.FAMILY
                    && v.family == res.family) ? v.unitsPerItem : 0;
        }
        return weaponUnitsOf(s, res.key);
    }

    private static int weaponUnitsOf(ItemStack s, String key) {
        Item it = s.m_41720_();
        switch (key) {
            case "iron_ingot":
                return (it == Items.f_42416_ || it == Items.f_151050_) ? 1
                    : (it == Items.f_41913_ || it == Items.f_150995_) ? 9 : 0;
            case "copper_ingot":
                return (it == Items.f_151052_ || it == Items.f_151051_) ? 1
                    : (it == Items.f_151000_ || it == Items.f_150996_) ? 9 : 0;
            case "gold_ingot":
                return (it == Items.f_42417_ || it == Items.f_151053_) ? 1
                    : (it == Items.f_41912_ || it == Items.f_150997_) ? 9 : 0;
            case "minecraft:coal":
                return it == Items.f_42413_ ? 1 : (it == Items.f_42200_ ? 9 : 0);
            case "minecraft:gunpowder":
                return it == Items.f_42403_ ? 1 : 0;
            case "minecraft:diamond":
                return it == Items.f_42415_ ? 1 : (it == Items.f_41959_ ? 9 : 0);
            case "minecraft:emerald":
                return it == Items.f_42616_ ? 1 : (it == Items.f_42110_ ? 9 : 0);
            case "minecraft:redstone":
                return it == Items.f_42451_ ? 1 : (it == Items.f_42153_ ? 9 : 0);
            case "minecraft:lapis_lazuli":
                return it == Items.f_42534_ ? 1 : (it == Items.f_41854_ ? 9 : 0);
            case "leather":
                return it == Items.f_42454_ ? 1 : 0;
            case "food_grain":
                return (it == Items.f_42405_ || it == Items.f_42406_) ? 1
                    : (it == Items.f_42129_ ? 9 : 0);
            case "food_meat":
                return (it == Items.f_42579_ || it == Items.f_42580_ || it == Items.f_42658_
                    || it == Items.f_42659_
                    || it == Items.f_42485_ || it == Items.f_42486_
                    || it == Items.f_42581_ || it == Items.f_42582_
                    || it == Items.f_42697_ || it == Items.f_42698_) ? 1 : 0;
        }
        // Other keys are registry ids — exact-item match.
        return it == itemForId(key) ? 1 : 0;
    }
}
