// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.MobCategory: the spawn group of an entity kind.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER, CREATURE, AMBIENT, AXOLOTLS, UNDERGROUND_WATER_CREATURE, WATER_CREATURE, WATER_AMBIENT, MISC;

    /** isFriendly: everything but monsters. */
    public boolean m_21609_() { return this != MONSTER; }
}
