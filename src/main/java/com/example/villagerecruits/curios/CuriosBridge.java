package com.example.villagerecruits.curios;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.init.ModEntityTypes;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import curios.CuriosApi;

/**
 * The Armory's accessory column, bridged to the Curios mod. Curios is optional: without it (and
 * while its slot API is not resolved) every query answers "no slots, nothing fits, nothing worn"
 * and every equip is a no-op, so a vanilla-only pack never touches it.
 *
 * <p>The slot API is Curios' {@code CuriosApi}: with Curios installed the bridge asks it for a
 * body's slots, what fits them and what is worn, and equips accessories through it.</p>
 */
public final class CuriosBridge {
    private CuriosBridge() {}

    public static final String MOD_ID = "curios";

    /** Curios is installed. */
    public static boolean present() {
        try {
            return ModList.get() != null && ModList.get().isLoaded(MOD_ID);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Curios is installed and its slot API was resolved. */
    public static boolean available() {
        return present() && !CuriosApi.getEntitySlots(ModEntityTypes.RECRUIT.get()).isEmpty();
    }

    /** Accessories are in use: Curios usable and the Armory's Curios switch on. */
    public static boolean enabled() {
        if (!available()) return false;
        try {
            return VRConfig.COMMON.ARMORY_CURIOS.get();
        } catch (Throwable notLoaded) {
            return false;
        }
    }

    /** Whether accessories can be put on a body. */
    public static boolean canEquip() {
        return enabled();
    }

    /** Recruit renderers that draw the accessory layer. */
    public static int renderLayerCount() {
        // Curios draws the accessories of every body kind that has slots.
        if (!available()) return 0;
        int kinds = 0;
        for (var key : ForgeRegistries.ENTITY_TYPES.getKeys()) {
            if (ModEntityTypes.MOD_ID.equals(key.m_135827_())
                    && !CuriosApi.getEntitySlots(ForgeRegistries.ENTITY_TYPES.getValue(key)).isEmpty()) kinds++;
        }
        return kinds;
    }

    /** The accessory slots a recruit has, in Curios' order; empty without Curios. */
    public static List<String> recruitSlots(Level level) {
        return available() ? CuriosApi.getEntitySlots(ModEntityTypes.RECRUIT.get()) : List.of();
    }

    /** Whether {@code stack} may go into accessory {@code slot}. */
    public static boolean fits(ItemStack stack, Level level, String slot) {
        return available() && CuriosApi.isStackValid(slot, stack);
    }

    /** Puts {@code stack} into the body's accessory slot. */
    public static void equip(LivingEntity body, String slot, ItemStack stack) {
        if (available()) CuriosApi.setEquipped(body, slot, stack);
    }

    /** What the body wears in an accessory slot; empty when nothing. */
    public static ItemStack worn(LivingEntity body, String slot) {
        return available() ? CuriosApi.getEquipped(body, slot) : ItemStack.f_41583_;
    }

    /** The icon Curios registered for a slot, or null. */
    public static ResourceLocation slotIcon(String slot) {
        return available() ? CuriosApi.getSlotIcon(slot) : null;
    }
}
