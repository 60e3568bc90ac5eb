package com.example.villagerecruits.firearms;

import com.example.villagerecruits.events.FirearmModFlags;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import tacz.GunIndex;

/**
 * The TACZ side of the arsenal. A TACZ gun is one item ({@code tacz:modern_kinetic_gun}) whose
 * {@code GunId} tag names the gun; which gun ids exist, and how to build a gun or its ammunition,
 * is TACZ's gun index. Without TACZ every answer is "no gun", so nothing is offered or built; while
 * the index has not been read a held TACZ gun is left alone rather than judged unresolvable.
 */
final class TaczBridge {

    private TaczBridge() {}

    static final ResourceLocation GUN_ITEM = new ResourceLocation("tacz", "modern_kinetic_gun");
    private static final String TAG_GUN_ID = "GunId";

    /** Adds every known, non-denied TACZ gun to the pool. */
    static void collect(List<FirearmArsenal.Candidate> pool) {
        if (!indexReady()) return;
        for (ResourceLocation gun : GunIndex.gunIds()) {
            if (!FirearmArsenal.denied(gun.toString())) FirearmArsenal.addTacz(pool, gun);
        }
    }

    /** The bare TACZ gun item, whatever gun it carries. */
    static boolean isGun(Item item) {
        if (item == null || !FirearmModFlags.TACZ_PRESENT) return false;
        return GUN_ITEM.equals(ForgeRegistries.ITEMS.getKey(item));
    }

    /** Whether TACZ's gun index has been read. */
    static boolean indexReady() {
        return FirearmModFlags.TACZ_PRESENT && GunIndex.loaded();
    }

    /** The gun id a TACZ gun stack carries, or null. */
    static ResourceLocation gunIdOf(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !isGun(stack.m_41720_())) return null;
        if (stack.m_41783_() == null) return null;
        String id = stack.m_41783_().m_128461_(TAG_GUN_ID);
        return id.isEmpty() ? null : ResourceLocation.m_135820_(id);
    }

    static boolean knowsGun(ResourceLocation gunId) {
        return gunId != null && indexReady() && GunIndex.gun(gunId) != null;
    }

    /** A TACZ gun stack that names a gun of the index. */
    static boolean isResolvableGun(ItemStack stack) {
        return indexReady() && knowsGun(gunIdOf(stack));
    }

    /** A stack of the gun, or empty when the gun is not known. */
    static ItemStack build(ResourceLocation gunId) {
        return knowsGun(gunId) ? GunIndex.gunStack(gunId) : ItemStack.f_41583_;
    }

    /** {@code count} rounds for the gun, or empty when the gun is not known. */
    static ItemStack buildAmmo(ResourceLocation gunId, int count) {
        return knowsGun(gunId) ? GunIndex.ammoStack(gunId, count) : ItemStack.f_41583_;
    }
}
