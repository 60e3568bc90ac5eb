package com.example.villagerecruits.firearms;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import tacz.GunIndex;

/**
 * Attachments for TACZ guns and the gun type (rifle, mg, ...) that TACZ's index gives each gun.
 * Answers are cached per gun id until {@link #clearCache()}. Without TACZ's index (see
 * {@link TaczBridge}) no type is known and nothing is fitted.
 */
final class TaczAttachments {

    private TaczAttachments() {}

    /** Gun id -> its TACZ type; a gun with no known type is absent. */
    private static final Map<ResourceLocation, String> TYPES = new HashMap<>();

    /** Fits attachments to the gun, chosen by {@code seed}; returns how many were fitted. */
    static int fit(ItemStack gun, ResourceLocation gunId, long seed) {
        // Only a gun of the index takes attachments: one per slot it has, picked from what the slot takes.
        if (!TaczBridge.knowsGun(gunId)) return 0;
        int fitted = 0;
        Map<String, List<ResourceLocation>> slots = new TreeMap<>(GunIndex.gun(gunId).attachments());
        for (Map.Entry<String, List<ResourceLocation>> slot : slots.entrySet()) {
            List<ResourceLocation> takes = slot.getValue();
            if (takes.isEmpty()) continue;
            ResourceLocation pick = takes.get(new Random(seed + slot.getKey().hashCode()).nextInt(takes.size()));
            if (GunIndex.attach(gun, slot.getKey(), pick)) fitted++;
        }
        return fitted;
    }

    /** The gun's TACZ type, or null when unknown. */
    static String typeOfGun(ResourceLocation gunId) {
        if (gunId == null) return null;
        if (!TYPES.containsKey(gunId) && TaczBridge.knowsGun(gunId)) TYPES.put(gunId, GunIndex.gun(gunId).type());
        return TYPES.get(gunId);
    }

    static void clearCache() {
        TYPES.clear();
    }
}
