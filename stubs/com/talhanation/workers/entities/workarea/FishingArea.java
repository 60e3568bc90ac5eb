// Stand-in for the Workers mod's com.talhanation.workers.entities.workarea.FishingArea: the water a fisherman fishes in; written from its callers in this project.
package com.talhanation.workers.entities.workarea;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FishingArea extends AbstractWorkAreaEntity {
    public FishingArea(EntityType<? extends FishingArea> type, Level level) {
        super(type, level);
    }
}
