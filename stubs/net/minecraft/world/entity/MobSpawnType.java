// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.MobSpawnType: the reason a mob was spawned.
package net.minecraft.world.entity;

public enum MobSpawnType {
    BREEDING, MOB_SUMMONED, EVENT, CONVERSION, SPAWNER, COMMAND
}
