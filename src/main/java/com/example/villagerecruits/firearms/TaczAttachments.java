package com.example.villagerecruits.firearms;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Attachments for TACZ guns and the gun type (rifle, mg, ...) that TACZ's index gives each gun.
 * Answers are cached per gun id until {@link #clearCache()}. With no TACZ index bound (see
 * {@link TaczBridge}) no type is known and nothing is fitted.
 */
final class TaczAttachments {

    private TaczAttachments() {}

    /** Gun id -> its TACZ type; a gun with no known type is absent. */
    private static final Map<ResourceLocation, String> TYPES = new HashMap<>();

    /** Fits attachments to the gun, chosen by {@code seed}; returns how many were fitted. */
    static int fit(ItemStack gun, ResourceLocation gunId, long seed) {
        // Only a gun of the index takes attachments, and no index is bound.
        return 0;
    }

    /** The gun's TACZ type, or null when unknown. */
    static String typeOfGun(ResourceLocation gunId) {
        if (gunId == null) return null;
        return TYPES.get(gunId);
    }

    static void clearCache() {
        TYPES.clear();
    }
}
