// Stand-in for the Recruits mod's com.talhanation.recruits.compat.musketmod.BlunderbussWeapon: the blunderbuss as a recruit fires it;
// written from its callers in this project.
package com.talhanation.recruits.compat.musketmod;

public class BlunderbussWeapon implements IWeapon {
    public int getWeaponLoadTime() { return 35; }

    public float getProjectileSpeed() { return 3.5F; }

    public float getDamage() { return 12.0F; }

    public double getSpread() { return 2.0D; }
}
