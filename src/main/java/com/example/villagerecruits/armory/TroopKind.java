package com.example.villagerecruits.armory;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.CrossBowmanEntity;
import com.talhanation.recruits.entities.IRangedRecruit;

/**
 * The troop classes gear is grouped by: melee, ranged (bow family) and
 * crossbowmen.
 *
 * {@link #of} maps a live recruit to its class; crossbowmen are checked
 * before the general ranged interface. Also answers which slot holds the
 * class's main weapon and, for ranged classes, its melee sidearm slot.
 */
public enum TroopKind {
    MELEE("Melee", "Swordsmen, shieldmen, horsemen \u2014 anything that fights up close."),
    RANGED("Ranged", "Bowmen, nomads, scouts \u2014 the bow family."),
    CROSSBOW("Crossbowman", "Crossbowmen. The class the village issues muskets to; other classes only fire muskets with [firearms] allRecruitTypes on.");

    public final String display;
    public final String hint;

    TroopKind(String display, String hint) {
        this.display = display;
        this.hint = hint;
    }

    /** The troop class a live recruit belongs to (CROSSBOW, RANGED, else MELEE). */
    public static TroopKind of(AbstractRecruitEntity recruit) {
        if (recruit == null) return MELEE;
        if (recruit instanceof CrossBowmanEntity) return CROSSBOW;
        if (recruit instanceof IRangedRecruit) return RANGED;
        return MELEE;
    }

    /** True for the ranged classes (bow + crossbow). */
    public boolean isRanged() { return this != MELEE; }

    /** The slot holding this class's main weapon. */
    public ArmorySlot mainSlot() { return isRanged() ? ArmorySlot.RANGED : ArmorySlot.MELEE; }

    /** The class's sidearm slot (ranged classes only; melee classes don't have one). */
    public ArmorySlot sidearmSlot() { return isRanged() ? ArmorySlot.MELEE : null; }

    public static TroopKind byName(String s) {
        if (s == null) return null;
        for (TroopKind k : values())
            if (k.name().equalsIgnoreCase(s.trim())) return k;
        return null;
    }
}
