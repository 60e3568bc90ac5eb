// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.horse.Horse: the horse (minecraft:horse), a mount
// of a horse's size.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Horse extends AbstractHorse {
    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
        setSize(1.3964844F, 1.6F);
    }
}
