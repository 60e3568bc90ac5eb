package com.example.villagerecruits.armory.cost;

import com.example.villagerecruits.armory.ArmoryIds;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.structures.production.ProductionYields;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Prices Armory picks from the item's own crafting/smelting recipe, resolved
 * recursively (at most {@code armoryMaxRecipeDepth} steps) down to what a
 * village produces: a material family, a stock counter, a raw ore, a village
 * conversion, or a mob drop bought with money. An item none of these reaches
 * (world-only resources, boss drops, anything without a recipe) is refused,
 * naming the leaf that blocked the walk. The resolved units are multiplied by
 * {@code armoryCostScale} and rounded up. Results are cached until {@link #clear}.
 */
public final class ArmoryPricing {
    private ArmoryPricing() {}

    private static final Map<String, ItemPrice> CACHE = new HashMap<>();

    /** Whether Armory picks cost anything ({@code armoryPinCost}). */
    public static boolean enabled() {
        return VRConfig.COMMON.ARMORY_PIN_COST.get();
    }

    public static ItemPrice priceOf(ServerLevel level, Item item) {
        if (item == null) return ItemPrice.refused("no item");
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
        return key == null ? ItemPrice.refused("unregistered item") : priceOf(level, key.toString());
    }

    /** The price of a pinned id; FREE when pricing is off. */
    public static synchronized ItemPrice priceOf(ServerLevel level, String id) {
        if (!enabled()) return ItemPrice.FREE;
        if (id == null || id.isBlank()) return ItemPrice.refused("no item");
        String base = ArmoryIds.baseId(id);
        ItemPrice cached = CACHE.get(base);
        if (cached != null) return cached;
        if (ArmoryIds.item(base) == null) return ItemPrice.refused("unknown item " + base);
        Walk walk = new Walk(level);
        Map<String, Double> units = new LinkedHashMap<>();
        double[] money = {0};
        String blocked = walk.resolve(base, 1.0, units, money, 0, new HashSet<>());
        ItemPrice price = blocked != null ? ItemPrice.refused(blocked) : scaled(units, money[0]);
        CACHE.put(base, price);
        return price;
    }

    /** The recipe price of a firearm body: a Warium item by its recipe; a TACZ gun has none the
     *  village can read and is refused. */
    public static ItemPrice arsenalRecipePrice(ServerLevel level, Item wariumItem, ResourceLocation taczGun) {
        if (wariumItem != null) return priceOf(level, wariumItem);
        return ItemPrice.refused(taczGun == null ? "no gun" : "no recipe for " + taczGun);
    }

    /** Drops every cached price (world unload, datapack reload). */
    public static synchronized void clear() {
        CACHE.clear();
    }

    private static ItemPrice scaled(Map<String, Double> units, double money) {
        double scale = VRConfig.COMMON.ARMORY_COST_SCALE.get();
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Map.Entry<String, Double> e : units.entrySet()) {
            if (e.getValue() <= 0) continue;
            out.put(e.getKey(), (int) Math.max(1, Math.ceil(e.getValue() * scale - 1e-9)));
        }
        return ItemPrice.of(out, (int) Math.ceil(money - 1e-9));
    }

    /** One recursive walk over the recipes of a level. */
    private static final class Walk {
        private final ServerLevel level;
        private final int maxDepth = VRConfig.COMMON.ARMORY_MAX_RECIPE_DEPTH.get();
        private final Map<String, ArmorySourcing.Conversion> conversions = ArmorySourcing.conversions();

        Walk(ServerLevel level) { this.level = level; }

        /** Adds {@code qty} of the item to the bill; returns the blocking leaf, or null. */
        String resolve(String id, double qty, Map<String, Double> units, double[] money,
                       int depth, Set<String> path) {
            ArmorySourcing.Conversion conv = conversions.get(id);
            if (conv != null) {
                units.merge(conv.source(), qty * conv.cost() / conv.yield(), Double::sum);
                return null;
            }
            Item item = ArmoryIds.item(id);
            if (item == null) return id;
            if (depth > 0) { // the priced piece itself is never its own material
                ProductionYields.Value v = ProductionYields.classify(new ItemStack(item));
                switch (v.kind) {
                    case FAMILY -> { units.merge(v.family.name(), qty * v.unitsPerItem, Double::sum); return null; }
                    case COUNT -> {
                        if (v.counterKey != null) { units.merge(v.counterKey, qty * v.unitsPerItem, Double::sum); return null; }
                    }
                    case ORE -> {
                        if (!id.startsWith("minecraft:") && !VRConfig.COMMON.MODDED_ORE_ARMORY_SOURCING.get())
                            return id + " (modded ore: moddedOreArmorySourcing is off)";
                        units.merge(id, qty, Double::sum); return null;
                    }
                    default -> { }
                }
            }
            ArmorySourcing.MobDrop drop = ArmorySourcing.mobDrop(id);
            if (drop != null) {
                if (drop.boss()) return id + " (dropped only by " + drop.source() + ")";
                money[0] += qty * drop.weight() * VRConfig.COMMON.ARMORY_MOB_DROP_PRICE.get();
                return null;
            }
            if (ArmorySourcing.worldOnly(id)) return id + " (must be mined)";
            if (depth >= maxDepth || !path.add(id) || level == null) return id;
            try {
                String blocked = id;
                for (RecipeType<?> type : List.<RecipeType<?>>of(RecipeType.f_44107_, RecipeType.f_44108_)) {
                    for (Recipe<?> recipe : level.m_7465_().m_44013_(castType(type))) {
                        ItemStack result = recipe.m_8043_(level.m_9598_());
                        if (result.m_41619_() || result.m_41720_() != item) continue;
                        Map<String, Double> tryUnits = new LinkedHashMap<>();
                        double[] tryMoney = {0};
                        blocked = ingredients(recipe, qty / Math.max(1, result.m_41613_()),
                                tryUnits, tryMoney, depth, path);
                        if (blocked == null) {
                            tryUnits.forEach((k, v) -> units.merge(k, v, Double::sum));
                            money[0] += tryMoney[0];
                            return null;
                        }
                    }
                }
                return blocked;
            } finally {
                path.remove(id);
            }
        }

        /** Prices every ingredient of a recipe with the first option that resolves. */
        private String ingredients(Recipe<?> recipe, double qty, Map<String, Double> units,
                                   double[] money, int depth, Set<String> path) {
            for (Ingredient ing : recipe.m_7527_()) {
                if (ing == null || ing.m_43947_()) continue;
                String blocked = null;
                boolean done = false;
                for (ItemStack option : ing.m_43908_()) {
                    ResourceLocation key = ForgeRegistries.ITEMS.getKey(option.m_41720_());
                    if (key == null) continue;
                    Map<String, Double> u = new LinkedHashMap<>();
                    double[] m = {0};
                    blocked = resolve(key.toString(), qty, u, m, depth + 1, path);
                    if (blocked == null) {
                        u.forEach((k, v) -> units.merge(k, v, Double::sum));
                        money[0] += m[0];
                        done = true;
                        break;
                    }
                }
                if (!done) return blocked == null ? "an ingredient with no item" : blocked;
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        private static <T extends Recipe<?>> RecipeType<T> castType(RecipeType<?> type) { return (RecipeType<T>) type; }
    }
}
