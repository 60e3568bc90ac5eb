package com.example.villagerecruits.armory;

import com.example.villagerecruits.firearms.musket.MusketGuns;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.BowmanEntity;
import com.talhanation.recruits.entities.CrossBowmanEntity;
import com.talhanation.recruits.entities.IRangedRecruit;

/**
 * A troop group's weapon pick. AUTO keeps the default weapon and is always
 * compatible.
 *
 * Responsibilities: compatibility (MUSKET defers to {@code MusketGuns.mayFire}),
 * option lists per troop type, and name lookup.
 */
public enum WeaponChoice {
    AUTO("Auto"),
    SWORD("Sword"),
    AXE("Axe"),
    BOW("Bow"),
    CROSSBOW("Crossbow"),
    MUSKET("Musket");

    public final String display;

    WeaponChoice(String display) { this.display = display; }

    public boolean isMelee() { return this == SWORD || this == AXE; }

    public boolean isRanged() { return this == BOW || this == CROSSBOW || this == MUSKET; }

    /** Can this recruit wield the choice at all? */
    public boolean isCompatibleWith(AbstractRecruitEntity recruit) {
        if (this == AUTO || recruit == null) return true;
        if (this == MUSKET) return MusketGuns.mayFire(recruit);
        boolean ranged = isRangedType(recruit);
        if (ranged != isRanged()) return false;
        if (!ranged) return true; // sword/axe: any melee recruit
        if (recruit instanceof BowmanEntity) return this == BOW;
        if (recruit instanceof CrossBowmanEntity) return this == CROSSBOW;
        return false;
    }

    /** The recruit is a ranged type. */
    public static boolean isRangedType(AbstractRecruitEntity recruit) {
        return recruit instanceof IRangedRecruit;
    }

    /** Options offered per troop type, AUTO first. */
    public static WeaponChoice[] optionsFor(boolean rangedType) {
        return rangedType
            ? new WeaponChoice[]{AUTO, BOW, CROSSBOW, MUSKET}
            : new WeaponChoice[]{AUTO, SWORD, AXE};
    }

    public static WeaponChoice byName(String s) {
        if (s == null) return AUTO;
        for (WeaponChoice w : values())
            if (w.name().equalsIgnoreCase(s.trim())) return w;
        return AUTO;
    }
}
