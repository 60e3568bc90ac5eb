// Stand-in for the Recruits mod's com.talhanation.recruits.compat.musketmod.MusketBayonetWeapon: the musket with a bayonet as a recruit fires it;
// written from its callers in this project.
package com.talhanation.recruits.compat.musketmod;

public class MusketBayonetWeapon implements IWeapon {
    public int getWeaponLoadTime() { return 40; }

    public float getProjectileSpeed() { return 5.0F; }

    public float getDamage() { return 16.0F; }

    public double getSpread() { return 1.0D; }
}
