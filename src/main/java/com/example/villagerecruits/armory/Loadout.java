package com.example.villagerecruits.armory;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * One troop class's armory policy: the weapon slot it is treated as, the armour
 * tier ceiling, the shield rule and the enchantment preference.
 *
 * {@code armorTierCap}: -1 = automatic (the faction's best tier), 0 = no
 * automatic armour, 1..3 = at most that tier.
 */
public final class Loadout {

    /** Whether a troop carries a shield. */
    public enum ShieldRule {
        AUTO("Auto"),
        ALWAYS("Always"),
        NEVER("Never");

        public final String display;

        ShieldRule(String display) { this.display = display; }

        public static ShieldRule byName(String s) {
            if (s == null) return AUTO;
            for (ShieldRule r : values()) if (r.name().equalsIgnoreCase(s.trim())) return r;
            return AUTO;
        }
    }

    /** Whether issued gear is enchanted. */
    public enum EnchantPref {
        AUTO("Auto"),
        NONE("None");

        public final String display;

        EnchantPref(String display) { this.display = display; }

        public static EnchantPref byName(String s) {
            if (s == null) return AUTO;
            for (EnchantPref p : values()) if (p.name().equalsIgnoreCase(s.trim())) return p;
            return AUTO;
        }
    }

    public WeaponChoice weapon = WeaponChoice.AUTO;
    public int armorTierCap = -1;
    public ShieldRule shield = ShieldRule.AUTO;
    public EnchantPref enchants = EnchantPref.AUTO;

    /** True when every field is still at its default. */
    public boolean isUntouched() {
        return weapon == WeaponChoice.AUTO && armorTierCap == -1
                && shield == ShieldRule.AUTO && enchants == EnchantPref.AUTO;
    }

    /** The tier this rank is issued: the faction's best tier, capped by the ceiling. */
    public int effectiveTier(TroopClass rank, int factionBestTier) {
        int best = Math.max(0, Math.min(3, factionBestTier));
        if (armorTierCap < 0) return best;
        return Math.min(armorTierCap, best);
    }

    public Loadout copy() {
        Loadout out = new Loadout();
        out.weapon = weapon;
        out.armorTierCap = armorTierCap;
        out.shield = shield;
        out.enchants = enchants;
        return out;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Weapon", weapon.name());
        tag.m_128405_("ArmorTier", armorTierCap);
        tag.m_128359_("Shield", shield.name());
        tag.m_128359_("Enchants", enchants.name());
        return tag;
    }

    public static Loadout load(CompoundTag tag) {
        Loadout out = new Loadout();
        if (tag == null) return out;
        out.weapon = WeaponChoice.byName(tag.m_128461_("Weapon"));
        out.armorTierCap = tag.m_128441_("ArmorTier") ? tag.m_128451_("ArmorTier") : -1;
        out.shield = ShieldRule.byName(tag.m_128461_("Shield"));
        out.enchants = EnchantPref.byName(tag.m_128461_("Enchants"));
        return out;
    }

    /** The flat per-slot item pins older saves kept in a loadout ("Items": slot name to a
     *  list of ids); empty when the save has none. */
    public static Map<ArmorySlot, List<String>> loadLegacyItems(CompoundTag tag) {
        Map<ArmorySlot, List<String>> out = new EnumMap<>(ArmorySlot.class);
        if (tag == null || !tag.m_128441_("Items")) return out;
        CompoundTag items = tag.m_128469_("Items");
        for (String key : items.m_128431_()) {
            ArmorySlot slot = ArmorySlot.byName(key);
            if (slot == null) continue;
            List<String> ids = new ArrayList<>();
            ListTag list = items.m_128437_(key, 8);
            for (int i = 0; i < list.size(); i++) {
                String id = list.m_128778_(i);
                if (!id.isBlank()) ids.add(id);
            }
            if (ids.isEmpty()) {
                String single = items.m_128461_(key);
                if (!single.isBlank()) ids.add(single);
            }
            if (!ids.isEmpty()) out.put(slot, ids);
        }
        return out;
    }
}
