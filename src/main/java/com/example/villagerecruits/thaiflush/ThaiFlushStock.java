/*
 * Pays for purchases out of a player's stored items. Each price's materials are taken directly
 * from storage, and any shortfall is made by cooking raw items with stored fuel. After that the
 * money is taken as one fixed item kind. All work happens on a copy of the storage that is written
 * back only if every price in the list is paid, together with the leftover fuel uses.
 */
package com.example.villagerecruits.thaiflush;

import com.example.villagerecruits.armory.cost.ItemPrice;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

final class ThaiFlushStock {
    private ThaiFlushStock() {
    }

    /**
     * Single-price form of chargeAll, with the same all-or-nothing result.
     */
    static boolean charge(ServerLevel level, ThaiFlushData.PlayerState state, ItemPrice price) {
        return chargeAll(level, state, List.of(price));
    }

    /** Charges every purchase from one private global-storage transaction so a multi-slot refill cannot double-spend. */
    static boolean chargeAll(ServerLevel level, ThaiFlushData.PlayerState state, List<ItemPrice> prices) {
        if (level == null || state == null || prices == null) return false;
        // On any failure the method returns before the commit below, leaving storage and smeltFuel
        // unchanged.
        NonNullList<ItemStack> working = copy(state.storage);
        // A one-element array so the helpers can update the fuel-use count shared across all
        // purchases.
        int[] fuel = { Math.max(0, state.smeltFuel) };
        for (ItemPrice price : prices) {
            if (price == null || price.isRefused()) return false;
            for (Map.Entry<String, Integer> line : price.materials().entrySet()) {
                if (!takeMaterial(level, working, line.getKey(), line.getValue(), fuel)) return false;
            }
            // Money is taken after the price's materials. A money amount of 0 or less always
            // succeeds.
            if (!take(working, s -> s.m_150930_(Items.f_42616_), price.money())) return false;
        }
        // Copies back slot by slot because the storage list is final and held by the PlayerState.
        for (int i = 0; i < state.storage.size(); i++) state.storage.set(i, working.get(i));
        state.smeltFuel = fuel[0];
        return true;
    }

    private static boolean takeMaterial(ServerLevel level, NonNullList<ItemStack> stacks,
            String materialId, int count, int[] fuel) {
        // Takes whatever is already stored, then smelts the rest. Example: need 5 and hold 2, so 2
        // are taken and 3 remain. If each smelt yields 2, the first leaves 1 and the second leaves
        // -1. That 1 surplus item is put back into storage.
        if (count <= 0) return true;
        Predicate<ItemStack> direct = matcher(materialId);
        int present = count(stacks, direct);
        int fromStock = Math.min(count, present);
        if (fromStock > 0) take(stacks, direct, fromStock);
        int shortfall = count - fromStock;
        if (shortfall <= 0) return true;

        Item target = itemFor(materialId);
        if (target == null) return false;
        // One raw item per round until the shortfall is covered. Any round that produces nothing
        // fails the whole material.
        while (shortfall > 0) {
            int produced = smeltOne(level, stacks, target, fuel);
            if (produced <= 0) return false;
            shortfall -= produced;
            if (shortfall < 0) add(stacks, new ItemStack(target, -shortfall));
        }
        return true;
    }

    /**
     * Tries the first cooking recipe type, then the second. It checks for the ingredient before
     * spending fuel, so no fuel is used when there is nothing to cook. It searches again after
     * fuel is taken because taking fuel can change or empty slots. It returns the output count, or
     * 0 when the result is not the target item.
     */
    private static int smeltOne(ServerLevel level, NonNullList<ItemStack> stacks, Item target, int[] fuel) {
        AbstractCookingRecipe recipe = findRecipe(level, stacks, target, RecipeType.f_44108_);
        if (recipe == null) recipe = findRecipe(level, stacks, target, RecipeType.f_44109_);
        if (recipe == null || recipe.m_7527_().isEmpty()) return 0;
        Ingredient ingredient = recipe.m_7527_().get(0);
        if (first(stacks, ingredient::test) < 0 || !consumeFuel(stacks, fuel)) return 0;
        int raw = first(stacks, ingredient::test);
        if (raw < 0) return 0;
        stacks.get(raw).m_41774_(1);
        if (stacks.get(raw).m_41619_()) stacks.set(raw, ItemStack.f_41583_);
        ItemStack result = recipe.m_8043_(level.m_9598_());
        return result.m_150930_(target) ? Math.max(1, result.m_41613_()) : 0;
    }

    private static AbstractCookingRecipe findRecipe(ServerLevel level, NonNullList<ItemStack> stacks, Item target,
            RecipeType<? extends AbstractCookingRecipe> type) {
        // Returns the first recipe whose result is the target and whose first ingredient is in
        // storage. Only that first ingredient is ever checked or consumed.
        for (AbstractCookingRecipe recipe : level.m_7465_().m_44013_(type)) {
            ItemStack result = recipe.m_8043_(level.m_9598_());
            if (result.m_150930_(target) && !recipe.m_7527_().isEmpty()
                    && first(stacks, recipe.m_7527_().get(0)::test) >= 0) return recipe;
        }
        return null;
    }

    /** Spends one already paid fuel use, or burns fuel items from storage for eight uses (one spent right away). */
    private static boolean consumeFuel(NonNullList<ItemStack> stacks, int[] fuel) {
        if (fuel[0] > 0) { fuel[0]--; return true; }
        if (take(stacks, s -> s.m_150930_(Items.f_42413_) || s.m_150930_(Items.f_42414_), 1)) { fuel[0] = 7; return true; }
        if (take(stacks, s -> s.m_204117_(ItemTags.f_13182_), 2)) { fuel[0] = 7; return true; }
        if (take(stacks, s -> s.m_204117_(ItemTags.f_13168_), 8)) { fuel[0] = 7; return true; }
        return false;
    }

    /**
     * A few case-insensitive keywords match groups of items. Any other id matches exactly one
     * item, and an id that resolves to no item matches nothing.
     */
    private static Predicate<ItemStack> matcher(String materialId) {
        String id = materialId == null ? "" : materialId.trim();
        return switch (id.toUpperCase(Locale.ROOT)) {
            case "WOOD" -> s -> s.m_204117_(ItemTags.f_13182_) || s.m_204117_(ItemTags.f_13168_);
            case "STONE" -> s -> s.m_150930_(Items.f_42594_) || s.m_150930_(Items.f_41905_);
            case "SAND" -> s -> s.m_150930_(Items.f_41830_) || s.m_150930_(Items.f_41831_);
            case "WOOL" -> s -> s.m_204117_(ItemTags.f_13167_);
            default -> {
                Item item = itemFor(id);
                yield item == null ? s -> false : s -> s.m_150930_(item);
            }
        };
    }

    private static Item itemFor(String id) {
        if (id == null || id.isBlank()) return null;
        // Ids without a namespace get "minecraft:", so "iron_ingot" becomes
        // "minecraft:iron_ingot".
        ResourceLocation rl = ResourceLocation.m_135820_(id.contains(":") ? id : "minecraft:" + id);
        return rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
    }

    /**
     * Copies every stack so changes to the working list never touch the source stacks.
     */
    private static NonNullList<ItemStack> copy(NonNullList<ItemStack> source) {
        NonNullList<ItemStack> out = NonNullList.m_122780_(source.size(), ItemStack.f_41583_);
        for (int i = 0; i < source.size(); i++) out.set(i, source.get(i).m_41777_());
        return out;
    }

    private static int count(NonNullList<ItemStack> stacks, Predicate<ItemStack> test) {
        int total = 0;
        for (ItemStack stack : stacks) if (test.test(stack)) total += stack.m_41613_();
        return total;
    }

    private static int first(NonNullList<ItemStack> stacks, Predicate<ItemStack> test) {
        // Skips empty slots, so an ingredient or tag test is only asked about real stacks.
        for (int i = 0; i < stacks.size(); i++) if (!stacks.get(i).m_41619_() && test.test(stacks.get(i))) return i;
        return -1;
    }

    /**
     * Checks the total first so it never removes only part of the amount. It takes from the lowest
     * slots first. An amount of 0 or less succeeds without changes.
     */
    private static boolean take(NonNullList<ItemStack> stacks, Predicate<ItemStack> test, int amount) {
        if (amount <= 0) return true;
        if (count(stacks, test) < amount) return false;
        int remaining = amount;
        for (int i = 0; i < stacks.size() && remaining > 0; i++) {
            ItemStack stack = stacks.get(i);
            if (!test.test(stack)) continue;
            int used = Math.min(remaining, stack.m_41613_());
            stack.m_41774_(used);
            remaining -= used;
            if (stack.m_41619_()) stacks.set(i, ItemStack.f_41583_);
        }
        return true;
    }

    /**
     * First tops up matching stacks that are below their maximum size, then puts the remainder
     * into the first empty slot.
     */
    private static void add(NonNullList<ItemStack> stacks, ItemStack add) {
        for (ItemStack stack : stacks) {
            if (ItemStack.m_150942_(stack, add) && stack.m_41613_() < stack.m_41741_()) {
                int moved = Math.min(add.m_41613_(), stack.m_41741_() - stack.m_41613_());
                stack.m_41769_(moved);
                add.m_41774_(moved);
                if (add.m_41619_()) return;
            }
        }
        for (int i = 0; i < stacks.size(); i++) {
            if (stacks.get(i).m_41619_()) {
                stacks.set(i, add.m_41777_());
                return;
            }
        }
    }
}
