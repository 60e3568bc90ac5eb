// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.Projectile: a thrown or shot entity with an owner.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    public Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }
}
