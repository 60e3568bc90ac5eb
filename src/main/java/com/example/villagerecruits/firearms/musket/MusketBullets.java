package com.example.villagerecruits.firearms.musket;

import com.example.villagerecruits.events.MusketCompatFlag;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Whether the Musket Mod bullet entity (what Rifling and Gunsmith Mastery act on) could be found
 * in the entity registry. Resolved lazily and once; the failure reason is kept.
 */
public final class MusketBullets {
    private MusketBullets() {}

    private static final ResourceLocation ID_BULLET = ResourceLocation.fromNamespaceAndPath(MusketGuns.NAMESPACE, "bullet");

    private static boolean checked;
    private static String failure;

    private static void check() {
        if (checked) return;
        checked = true;
        if (!MusketCompatFlag.MUSKET_MOD_PRESENT) { failure = "Musket Mod is not loaded"; return; }
        try {
            failure = ForgeRegistries.ENTITY_TYPES.getValue(ID_BULLET) == null
                    ? "no " + ID_BULLET + " entity type" : null;
        } catch (Throwable t) {
            failure = "bullet lookup failed: " + t;
        }
    }

    public static boolean resolved() {
        check();
        return failure == null;
    }

    /** Why the bullet could not be found, or an empty string when it was. */
    public static String failureReason() {
        check();
        return failure == null ? "" : failure;
    }
}
