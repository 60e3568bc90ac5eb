package com.example.villagerecruits.armory.auto;

import com.example.villagerecruits.config.VRConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The shield-breaker predicate: which items are treated as axes for the
 * shield-breaking attack. An item qualifies if any of these match:
 *
 *   1. an {@link AxeItem} instanceof
 *   2. {@code minecraft:axes}            (tag)
 *   3. {@code forge:tools/axe(s)}        (tags)
 *   4. {@code village_recruits:shield_breakers} (data tag)
 *   5. the configured per-id list
 */
public final class ShieldBreakers {

    private ShieldBreakers() { }

    private static final TagKey<Item> AXES = ItemTags.f_271207_; // minecraft:axes
    private static final TagKey<Item> FORGE_AXE = tag("forge:tools/axe");
    private static final TagKey<Item> FORGE_AXES = tag("forge:tools/axes");
    /** Data tag for declaring extra shield breakers without code. */
    public static final TagKey<Item> DECLARED = tag("village_recruits:shield_breakers");

    private static TagKey<Item> tag(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return ItemTags.create(key == null ? ResourceLocation.m_135820_("minecraft:air") : key);
    }

    /** Resolved config items, cached against the id list they came from so
     *  registry names aren't re-resolved on every check. */
    private static volatile Set<Item> configured = null;
    private static volatile List<? extends String> configuredFrom = null;

    /** True when the item counts as a shield breaker. */
    public static boolean breaksShields(Item item) {
        if (item == null) return false;
        if (item instanceof AxeItem) return true;
        ItemStack stack = new ItemStack(item);
        if (stack.m_204117_(AXES) || stack.m_204117_(FORGE_AXE) || stack.m_204117_(FORGE_AXES)
            || stack.m_204117_(DECLARED)) return true;
        return fromConfig().contains(item);
    }

    private static Set<Item> fromConfig() {
        List<? extends String> ids = VRConfig.COMMON.SHIELDBREAKER_ITEMS.get();
        Set<Item> cached = configured;
        if (cached != null && ids.equals(configuredFrom)) return cached;
        Set<Item> resolved = new HashSet<>();
        for (String id : ids) {
            if (id == null || id.isBlank()) continue;
            ResourceLocation key = ResourceLocation.m_135820_(id.trim());
            if (key == null) continue;
            Item item = ForgeRegistries.ITEMS.getValue(key);
            if (item != null && item != Items.f_41852_) resolved.add(item);
        }
        configuredFrom = ids;
        configured = resolved;
        return resolved;
    }
}
