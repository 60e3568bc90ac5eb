package com.example.villagerecruits.armory;

import com.example.villagerecruits.config.VRConfig;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The gear a troop spawns with when the armory pins nothing, per troop kind and
 * tier: the promotion tier materials of the config ({@code tierNWeaponMaterial},
 * {@code tierNArmorMaterial}) turned into item ids. Bowmen carry a bow and
 * crossbowmen a crossbow, with the tier's sword as sidearm.
 */
public final class ArmoryDefaults {
    private ArmoryDefaults() {}

    /** Slot to item id for a kind and tier (1..3). */
    public static Map<ArmorySlot, String> forKey(TroopKind kind, int tier) {
        Map<ArmorySlot, String> out = new LinkedHashMap<>();
        int t = GearKey.clampTier(tier);
        String weapon = material(t == 1 ? VRConfig.COMMON.TIER1_WEAPON.get()
                : t == 2 ? VRConfig.COMMON.TIER2_WEAPON.get() : VRConfig.COMMON.TIER3_WEAPON.get());
        String armor = material(t == 1 ? VRConfig.COMMON.TIER1_ARMOR.get()
                : t == 2 ? VRConfig.COMMON.TIER2_ARMOR.get() : VRConfig.COMMON.TIER3_ARMOR.get());
        if (kind == TroopKind.RANGED) out.put(ArmorySlot.RANGED, "minecraft:bow");
        else if (kind == TroopKind.CROSSBOW) out.put(ArmorySlot.RANGED, "minecraft:crossbow");
        if (!weapon.isEmpty()) out.put(ArmorySlot.MELEE, "minecraft:" + swordPrefix(weapon) + "_sword");
        if (!armor.isEmpty()) {
            armor = swordPrefix(armor);
            out.put(ArmorySlot.HEAD, "minecraft:" + armor + "_helmet");
            out.put(ArmorySlot.CHEST, "minecraft:" + armor + "_chestplate");
            out.put(ArmorySlot.LEGS, "minecraft:" + armor + "_leggings");
            out.put(ArmorySlot.FEET, "minecraft:" + armor + "_boots");
        }
        return out;
    }

    private static String material(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    }

    /** Vanilla names wooden and golden gear by the adjective. */
    private static String swordPrefix(String material) {
        return switch (material) {
            case "wood" -> "wooden";
            case "gold" -> "golden";
            default -> material;
        };
    }
}
