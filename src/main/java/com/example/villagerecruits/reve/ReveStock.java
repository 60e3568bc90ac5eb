/*
 * Pays item costs out of a player's stored items. charge takes each material of an ItemPrice, then
 * the money amount, working on a copy of storage. It writes the copy and fuel counter back only
 * when every step succeeds, so a failed charge leaves the player's items untouched. Materials that
 * are short are made by smelting stored inputs, drawing on a fuel counter shared across the whole
 * charge. takeExact removes a quantity of one specific item in the same all-or-nothing way.
 */
package com.example.villagerecruits.reve;

import com.example.villagerecruits.armory.cost.ItemPrice;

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
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

final class ReveStock {
    private ReveStock() {}

    static boolean charge(ServerLevel level, ReveData.PlayerState state, ItemPrice price) {
        if (level == null || state == null || price == null || price.isRefused()) return false;

        NonNullList<ItemStack> work = copy(state.storage);
        // A one-element array, so helper methods can decrement the same fuel counter across every
        // material in this charge.
        int[] fuel = {Math.max(0, state.smeltFuel)};

        for (Map.Entry<String, Integer> cost : price.materials().entrySet()) {
            if (!takeMaterial(level, work, cost.getKey(), cost.getValue(), fuel)) return false;
        }

        // Money is taken after materials from the same working copy, so items already spent on
        // materials cannot also count toward money.
        if (!take(work, stack -> stack.m_150930_(Items.f_42616_), price.money())) return false;

        // Copied back slot by slot into the existing fixed-size list, which other code holds and
        // cannot be replaced.
        for (int i = 0; i < work.size(); i++) {
            state.storage.set(i, work.get(i));
        }
        state.smeltFuel = fuel[0];
        return true;
    }

    /**
     * Matches only stacks with the same item and tags as reference, and changes nothing unless the
     * full amount is present.
     */
    static boolean takeExact(ReveData.PlayerState state, ItemStack reference, int amount) {
        if (state == null || reference == null || reference.m_41619_() || amount <= 0) return false;
        NonNullList<ItemStack> work = copy(state.storage);
        if (!take(work, stack -> ItemStack.m_150942_(stack, reference), amount)) return false;
        for (int i = 0; i < work.size(); i++) {
            state.storage.set(i, work.get(i));
        }
        return true;
    }

    private static boolean takeMaterial(ServerLevel level, NonNullList<ItemStack> stacks, String key,
                                        int amount, int[] fuel) {
        if (amount <= 0) return true;
        // WOOD costs go through plank and log conversion instead of the direct match and smelting
        // path.
        if ("WOOD".equalsIgnoreCase(key)) return takeWoodUnits(stacks, amount);

        Predicate<ItemStack> direct = matcher(key);
        // Stored items are used first; with a cost of 10 and 4 in storage, 4 are taken and 6 are
        // left to smelt.
        int directCount = Math.min(amount, count(stacks, direct));
        if (directCount > 0) take(stacks, direct, directCount);
        int missing = amount - directCount;
        if (missing <= 0) return true;

        Item target = itemFor(key);
        // A key that names no item cannot be smelted toward, so any shortfall fails the charge.
        if (target == null) return false;
        while (missing > 0) {
            int created = smeltOne(level, stacks, target, fuel);
            if (created <= 0) return false;
            missing -= created;
            // Overshoot goes back into storage; needing 3 with a recipe that yields 2, two smelts
            // leave missing at -1 and one item is returned.
            if (missing < 0) add(stacks, new ItemStack(target, -missing));
        }
        return true;
    }

    // One log counts as four planks; leftover planks go back as oak planks.
    private static boolean takeWoodUnits(NonNullList<ItemStack> stacks, int units) {
        // Worked case: 10 units with 3 planks and 2 logs gives 3 + 8 = 11, enough; 3 planks are
        // taken, 7 remain, (7 + 3) / 4 = 2 logs are taken, and 8 - 7 = 1 plank is returned.
        int planks = count(stacks, stack -> stack.m_204117_(ItemTags.f_13168_));
        int logs = count(stacks, stack -> stack.m_204117_(ItemTags.f_13182_));
        if (planks + logs * 4 < units) return false;
        int takePlanks = Math.min(units, planks);
        if (takePlanks > 0) take(stacks, stack -> stack.m_204117_(ItemTags.f_13168_), takePlanks);
        int remaining = units - takePlanks;
        if (remaining <= 0) return true;
        // Rounds up, so any partial remainder still costs a whole log.
        int takeLogs = (remaining + 3) / 4;
        take(stacks, stack -> stack.m_204117_(ItemTags.f_13182_), takeLogs);
        int produced = takeLogs * 4;
        int extra = produced - remaining;
        if (extra > 0) add(stacks, new ItemStack(Items.f_42647_, extra));
        return true;
    }

    /**
     * Tries the first cooking recipe type, then the second, and spends one fuel use and one unit
     * of the recipe's first ingredient; it returns the result count, at least 1, or 0 on failure.
     */
    private static int smeltOne(ServerLevel level, NonNullList<ItemStack> stacks, Item target, int[] fuel) {
        AbstractCookingRecipe recipe = findRecipe(level, stacks, target, RecipeType.f_44108_);
        if (recipe == null) recipe = findRecipe(level, stacks, target, RecipeType.f_44109_);
        if (recipe == null || recipe.m_7527_().isEmpty()) return 0;
        if (!consumeFuel(stacks, fuel)) return 0;
        int sourceSlot = first(stacks, recipe.m_7527_().get(0)::test);
        if (sourceSlot < 0) return 0;
        stacks.get(sourceSlot).m_41774_(1);
        if (stacks.get(sourceSlot).m_41619_()) stacks.set(sourceSlot, ItemStack.f_41583_);
        ItemStack out = recipe.m_8043_(level.m_9598_());
        return out.m_150930_(target) ? Math.max(1, out.m_41613_()) : 0;
    }

    private static AbstractCookingRecipe findRecipe(ServerLevel level, NonNullList<ItemStack> stacks,
                                                    Item target, RecipeType<? extends AbstractCookingRecipe> type) {
        // Picks the first recipe, in the manager's order, whose result is the target and whose
        // first ingredient matches a non-empty stored stack.
        for (AbstractCookingRecipe recipe : level.m_7465_().m_44013_(type)) {
            ItemStack result = recipe.m_8043_(level.m_9598_());
            if (!result.m_150930_(target) || recipe.m_7527_().isEmpty()) continue;
            if (first(stacks, recipe.m_7527_().get(0)::test) >= 0) return recipe;
        }
        return null;
    }

    // A fresh fuel item covers eight smelts: this one plus seven stored.
    private static boolean consumeFuel(NonNullList<ItemStack> stacks, int[] fuel) {
        // The stored counter is spent before any fuel item, so only one fuel item is taken per
        // eight smelts.
        if (fuel[0] > 0) {
            fuel[0]--;
            return true;
        }
        if (take(stacks, stack -> stack.m_150930_(Items.f_42413_) || stack.m_150930_(Items.f_42414_), 1)) {
            fuel[0] = 7;
            return true;
        }
        // Fallbacks in order: two logs, then eight planks; each, like the first fuel, leaves seven
        // smelts in the counter.
        if (take(stacks, stack -> stack.m_204117_(ItemTags.f_13182_), 2)) {
            fuel[0] = 7;
            return true;
        }
        if (take(stacks, stack -> stack.m_204117_(ItemTags.f_13168_), 8)) {
            fuel[0] = 7;
            return true;
        }
        return false;
    }

    private static Predicate<ItemStack> matcher(String raw) {
        // Group keys are compared trimmed and upper-cased; any other key is looked up as an item,
        // and an unknown one matches nothing.
        String key = raw == null ? "" : raw.trim();
        return switch (key.toUpperCase(Locale.ROOT)) {
            case "WOOD" -> stack -> stack.m_204117_(ItemTags.f_13182_) || stack.m_204117_(ItemTags.f_13168_);
            case "STONE" -> stack -> stack.m_150930_(Items.f_42594_) || stack.m_150930_(Items.f_41905_);
            case "SAND" -> stack -> stack.m_150930_(Items.f_41830_) || stack.m_150930_(Items.f_41831_);
            case "WOOL" -> stack -> stack.m_204117_(ItemTags.f_13167_);
            case "FOOD_GRAIN" -> stack -> stack.m_150930_(Items.f_42405_);
            case "FOOD_MEAT" -> stack -> stack.m_150930_(Items.f_42579_) || stack.m_150930_(Items.f_42658_);
            default -> {
                Item item = itemFor(key);
                yield item == null ? stack -> false : stack -> stack.m_150930_(item);
            }
        };
    }

    private static Item itemFor(String raw) {
        if (raw == null || raw.isBlank()) return null;
        // A key without a namespace is looked up under minecraft:, and an id that cannot be parsed
        // gives null.
        ResourceLocation id = ResourceLocation.m_135820_(raw.contains(":") ? raw : "minecraft:" + raw);
        return id == null ? null : ForgeRegistries.ITEMS.getValue(id);
    }

    /**
     * Copies every stack, so edits to the working list never touch the player's storage until
     * charge writes it back.
     */
    private static NonNullList<ItemStack> copy(NonNullList<ItemStack> source) {
        NonNullList<ItemStack> copy = NonNullList.m_122780_(source.size(), ItemStack.f_41583_);
        for (int i = 0; i < source.size(); i++) copy.set(i, source.get(i).m_41777_());
        return copy;
    }

    private static int count(NonNullList<ItemStack> stacks, Predicate<ItemStack> predicate) {
        int total = 0;
        for (ItemStack stack : stacks) {
            if (predicate.test(stack)) total += stack.m_41613_();
        }
        return total;
    }

    private static int first(NonNullList<ItemStack> stacks, Predicate<ItemStack> predicate) {
        for (int i = 0; i < stacks.size(); i++) {
            // Empty slots are skipped, so predicates are tested only on real items.
            if (!stacks.get(i).m_41619_() && predicate.test(stacks.get(i))) return i;
        }
        return -1;
    }

    private static boolean take(NonNullList<ItemStack> stacks, Predicate<ItemStack> predicate, int amount) {
        if (amount <= 0) return true;
        // Checks the total first, so a short supply returns false without removing anything.
        if (count(stacks, predicate) < amount) return false;
        int remaining = amount;
        // Drains matching slots in order; taking 5 from slots holding 3 and 4 empties the first
        // and leaves 2 in the second.
        for (int i = 0; i < stacks.size() && remaining > 0; i++) {
            ItemStack stack = stacks.get(i);
            if (!predicate.test(stack)) continue;
            int take = Math.min(remaining, stack.m_41613_());
            stack.m_41774_(take);
            remaining -= take;
            if (stack.m_41619_()) stacks.set(i, ItemStack.f_41583_);
        }
        return true;
    }

    /**
     * Tops up matching stacks that are below their maximum, then puts what is left into the first
     * empty slot; if no empty slot exists, the rest is not placed anywhere.
     */
    private static void add(NonNullList<ItemStack> stacks, ItemStack remainder) {
        for (ItemStack stack : stacks) {
            if (!ItemStack.m_150942_(stack, remainder) || stack.m_41613_() >= stack.m_41741_()) continue;
            int moved = Math.min(remainder.m_41613_(), stack.m_41741_() - stack.m_41613_());
            stack.m_41769_(moved);
            remainder.m_41774_(moved);
            if (remainder.m_41619_()) return;
        }
        for (int i = 0; i < stacks.size(); i++) {
            if (stacks.get(i).m_41619_()) {
                stacks.set(i, remainder.m_41777_());
                return;
            }
        }
    }
}
