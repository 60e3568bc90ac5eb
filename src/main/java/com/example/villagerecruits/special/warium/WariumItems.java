package com.example.villagerecruits.special.warium;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Ammunition of the Warium ('crusty_chunks') guns, read off the item registry: the Warium items
 * whose id names them as ammunition, in id order.
 */
public final class WariumItems {

    private static final String NAMESPACE = "crusty_chunks";

    private WariumItems() {}

    private static List<ResourceLocation> ammoIds() {
        List<ResourceLocation> out = new ArrayList<>();
        for (ResourceLocation rl : ForgeRegistries.ITEMS.getKeys()) {
            if (!NAMESPACE.equals(rl.m_135827_())) continue;
            String p = rl.m_135815_().toLowerCase(Locale.ROOT);
            if (p.contains("ammo") || p.contains("round") || p.contains("cartridge")) out.add(rl);
        }
        out.sort(Comparator.comparing(ResourceLocation::toString));
        return out;
    }

    /** The ammunition whose id shares the gun's leading name, or null when none does. */
    public static Item ammoForGun(Item gun) {
        ResourceLocation key = gun == null ? null : ForgeRegistries.ITEMS.getKey(gun);
        if (key == null || !NAMESPACE.equals(key.m_135827_())) return null;
        String stem = key.m_135815_().split("_")[0];
        for (ResourceLocation rl : ammoIds()) {
            if (rl.m_135815_().startsWith(stem)) return ForgeRegistries.ITEMS.getValue(rl);
        }
        return null;
    }

    /** The {@code tier}-th Warium ammunition (1-based), or null. */
    public static Item ammoForTier(int tier) {
        List<ResourceLocation> ids = ammoIds();
        if (tier < 1 || tier > ids.size()) return null;
        return ForgeRegistries.ITEMS.getValue(ids.get(tier - 1));
    }
}
