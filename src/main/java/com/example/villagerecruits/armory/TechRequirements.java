package com.example.villagerecruits.armory;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.firearms.FirearmArsenal;
import com.example.villagerecruits.firearms.musket.MusketGuns;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Which technology gates a piece of gear. Firearms are gated by their family
 * (plain musket: Basic Firearms; other Musket Mod guns: Musketry; Warium:
 * Firearm Machining; TACZ: Precision Arms); any other item by the technology
 * level whose unlock list names it.
 */
public final class TechRequirements {
    private TechRequirements() {}

    /** The technology a held firearm needs, or null for an item that is no firearm. */
    public static Technology requiredForHeldWeapon(Item item) {
        if (item == null) return null;
        if (MusketGuns.isGun(item)) {
            return item == MusketGuns.musket() ? Technology.BASIC_FIREARMS : Technology.MUSKETS;
        }
        if (FirearmArsenal.isBareTaczGunItem(item)) return Technology.PRECISION_FIREARMS;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
        if (key != null && "crusty_chunks".equals(key.m_135827_())) return Technology.FIREARM_MACHINING;
        return null;
    }

    /** Whether the faction may be issued this weapon: its firearm technology (when it is one)
     *  and any unlock gate on its id. */
    public static boolean isWeaponUnlocked(VillageFaction faction, Item item) {
        if (item == null) return false;
        Technology gun = requiredForHeldWeapon(item);
        if (gun != null && !TechAccess.isActive(faction, gun)) return false;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
        return key == null || isUnlocked(faction, key.toString());
    }

    /** Whether no technology level still locks this item id for the faction. */
    public static boolean isUnlocked(VillageFaction faction, String baseId) {
        return blockingTech(faction, baseId) == null;
    }

    /** The first technology the faction still lacks for this item id, or null when nothing
     *  blocks it. */
    public static Technology blockingTech(VillageFaction faction, String itemId) {
        if (itemId == null || itemId.isBlank()) return null;
        String base = ArmoryIds.baseId(itemId);
        Item item = ArmoryIds.item(base);
        Technology gun = requiredForHeldWeapon(item);
        if (gun != null && !TechAccess.isActive(faction, gun)) return gun;
        for (Technology tech : Technology.values()) {
            int needed = tech.levelUnlocking(base);
            if (needed <= 0) continue;
            if (TechAccess.effectiveLevel(faction, tech) < needed) return tech;
        }
        return null;
    }
}
