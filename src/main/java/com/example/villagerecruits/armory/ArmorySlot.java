package com.example.villagerecruits.armory;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * One position in a troop's gear.
 *
 * MELEE and RANGED are both the weapon, split by kind: every ranged-type body (bows AND firearms) pins
 * {@code RANGED}, everyone else pins {@code MELEE}. See {@link #appliesTo}.
 */
public enum ArmorySlot {

    MELEE("Melee weapon", "Swords, axes. Used by every troop that fights up close."),
    RANGED("Ranged weapon", "Bows, crossbows, guns. Only archers and crossbowmen use these. A musket is skipped for a troop that cannot fire it."),
    SHIELDBREAKER("Shield breaker", "Axe or similar. Carried in the pack and drawn against a shielded enemy, then put away again."),
    OFFHAND("Offhand", "Shields and banners."),
    HEAD("Helmet", "Head armour."),
    CHEST("Chestplate", "Body armour."),
    LEGS("Leggings", "Leg armour."),
    FEET("Boots", "Foot armour.");

    public final String label;
    public final String hint;

    ArmorySlot(String label, String hint) {
        this.label = label;
        this.hint = hint;
    }

    public boolean isWeapon() {
        return this == MELEE || this == RANGED;
    }

    /**
     * A second weapon that is carried in the pack rather than worn. Kept apart from
     * {@link #isWeapon}.
     */
    public boolean isCarried() {
        return this == SHIELDBREAKER;
    }

    /**
     * Whether this slot pins anything for this body. Non-weapon slots always apply; every
     * ranged-type body (bow OR gun) pins RANGED, everyone else MELEE.
     */
    public boolean appliesTo(AbstractRecruitEntity recruit) {
        if (recruit == null) return false;
        if (!isWeapon()) return true;
        boolean ranged = WeaponChoice.isRangedType(recruit);
        return this == RANGED ? ranged : !ranged;
    }

    /** The vanilla slot this maps to in-world. */
    public EquipmentSlot vanillaSlot() {
        return switch (this) {
            case HEAD -> EquipmentSlot.HEAD;
            case CHEST -> EquipmentSlot.CHEST;
            case LEGS -> EquipmentSlot.LEGS;
            case FEET -> EquipmentSlot.FEET;
            case OFFHAND -> EquipmentSlot.OFFHAND;
            case MELEE, RANGED, SHIELDBREAKER -> EquipmentSlot.MAINHAND;
        };
    }

    /**
     * The slot {@code id} names (case-insensitive, trimmed), or {@code null}.
     */
    public static ArmorySlot byName(String id) {
        if (id == null) return null;
        for (ArmorySlot s : values()) if (s.name().equalsIgnoreCase(id.trim())) return s;
        return null;
    }
}
