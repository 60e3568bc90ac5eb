// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.entity.LevelEntityGetter: lookups over a level's entities.
package net.minecraft.world.level.entity;

public interface LevelEntityGetter<T> {
    Iterable<T> m_142273_();
}
