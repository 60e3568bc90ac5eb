package com.example.villagerecruits.assessment;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.firearms.FirearmArsenal;
import com.example.villagerecruits.tanks.TankManager;
import com.example.villagerecruits.tanks.TankStock;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;

import net.minecraft.core.BlockPos;

/**
 * Tanks in the strength figures: each tank counts {@code tankStrength} on the soldier scale, and an
 * enemy's armour weighs {@code threatHelplessMultiplier} times as much on a faction that has no way
 * of answering it (no Armor Piercing, no usable firearms, no tanks of its own).
 */
public final class TankThreat {

    private TankThreat() {}

    public static boolean enabled() {
        try {
            return VRConfig.COMMON.TANK_THREAT_ENABLED.get() && VRConfig.COMMON.TANK_STRENGTH.get() > 0.0;
        } catch (Throwable notLoaded) {
            return false;
        }
    }

    /** Tanks parked in the village at this centre. */
    public static int parkedAt(BlockPos center) {
        return TankStock.at(center);
    }

    /** Military strength of {@code tanks} tanks. */
    public static double strengthOf(int tanks) {
        return tanks <= 0 ? 0.0 : tanks * VRConfig.COMMON.TANK_STRENGTH.get();
    }

    /**
     * What an enemy's armour adds to the observer's threat beyond its base worth: nothing when the
     * observer can answer armour, else (multiplier - 1) times the armour's strength.
     */
    public static double threatSurcharge(String observerFactionId, double enemyTankStrength) {
        if (enemyTankStrength <= 0.0 || !enabled()) return 0.0;
        VillageFaction observer = VillageFactionManager.getFaction(observerFactionId);
        if (observer == null || canAnswerArmour(observer)) return 0.0;
        return enemyTankStrength * (VRConfig.COMMON.TANK_THREAT_HELPLESS_MULTIPLIER.get() - 1.0);
    }

    private static boolean canAnswerArmour(VillageFaction f) {
        if (TechAccess.isActive(f, Technology.ARMOR_PIERCING)) return true;
        if (FirearmArsenal.anyFirearmTechActive(f)) return true;
        if (TankManager.deployedFor(f.id) > 0) return true;
        for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
            if (TankStock.at(c) > 0) return true;
        }
        return false;
    }
}
