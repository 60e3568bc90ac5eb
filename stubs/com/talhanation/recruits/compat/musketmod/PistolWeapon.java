// Stand-in for the Recruits mod's com.talhanation.recruits.compat.musketmod.PistolWeapon: the pistol as a recruit fires it;
// written from its callers in this project.
package com.talhanation.recruits.compat.musketmod;

public class PistolWeapon implements IWeapon {
    public int getWeaponLoadTime() { return 25; }

    public float getProjectileSpeed() { return 4.0F; }

    public float getDamage() { return 10.0F; }

    public double getSpread() { return 1.2D; }
}
