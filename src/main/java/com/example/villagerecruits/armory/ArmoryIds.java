package com.example.villagerecruits.armory;

import com.example.villagerecruits.firearms.FirearmArsenal;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The item ids the armory pins. A plain id is the registry name
 * ({@code minecraft:iron_sword}); a TACZ gun carries its gun id as a variant
 * after a {@code #} ({@code tacz:modern_kinetic_gun#tacz:ak47}), because the
 * bare gun item names no specific weapon.
 */
public final class ArmoryIds {
    private ArmoryIds() {}

    private static final char VARIANT = '#';

    /** The id of what a stack holds, with the gun variant for a TACZ gun; "" for empty. */
    public static String idOf(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return "";
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (key == null) return "";
        String id = key.toString();
        if (FirearmArsenal.isBareTaczGunItem(stack.m_41720_())) {
            ResourceLocation gun = FirearmArsenal.taczGunIdOf(stack);
            if (gun != null) id = id + VARIANT + gun;
        }
        return id;
    }

    /** The registry part of an id (the variant dropped). */
    public static String baseId(String id) {
        if (id == null) return "";
        String s = id.trim();
        int cut = s.indexOf(VARIANT);
        return cut < 0 ? s : s.substring(0, cut);
    }

    /** The variant of an id (a TACZ gun id), or null when it carries none. */
    public static String variant(String id) {
        if (id == null) return null;
        int cut = id.indexOf(VARIANT);
        if (cut < 0) return null;
        String v = id.substring(cut + 1).trim();
        return v.isEmpty() ? null : v;
    }

    /** The registered item an id names, or null when nothing registers it. */
    public static Item item(String id) {
        String base = baseId(id);
        if (base.isEmpty()) return null;
        ResourceLocation rl = ResourceLocation.m_135820_(base);
        if (rl == null || !ForgeRegistries.ITEMS.containsKey(rl)) return null;
        return ForgeRegistries.ITEMS.getValue(rl);
    }

    /** A fresh stack of what an id names (a TACZ gun built from its variant); EMPTY when it
     *  names nothing. */
    public static ItemStack build(String id) {
        Item item = item(id);
        if (item == null) return ItemStack.f_41583_;
        String variant = variant(id);
        if (variant != null) {
            ResourceLocation gun = ResourceLocation.m_135820_(variant);
            if (gun == null) return ItemStack.f_41583_;
            ItemStack built = FirearmArsenal.buildTaczGun(gun);
            return built == null ? ItemStack.f_41583_ : built;
        }
        return new ItemStack(item);
    }

    /** Whether a stack holds the same thing (same id, variant included) as another. */
    public static boolean sameAs(ItemStack have, ItemStack wanted) {
        if (have == null || wanted == null || have.m_41619_() || wanted.m_41619_()) return false;
        return idOf(have).equals(idOf(wanted));
    }
}
