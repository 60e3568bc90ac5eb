// Stand-in for the Recruits mod's com.talhanation.recruits.compat.musketmod.MusketScopeWeapon: the musket with a scope as a recruit fires it;
// written from its callers in this project.
package com.talhanation.recruits.compat.musketmod;

public class MusketScopeWeapon implements IWeapon {
    public int getWeaponLoadTime() { return 45; }

    public float getProjectileSpeed() { return 6.0F; }

    public float getDamage() { return 16.0F; }

    public double getSpread() { return 0.6D; }
}
