// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.MobType: the creature group enchantments check against.
package net.minecraft.world.entity;

public class MobType {
    /** undefined: an ordinary mob */
    public static final MobType f_21640_ = new MobType();
}
