// Stand-in for the Workers mod's com.talhanation.workers.entities.FishermanEntity: the worker that fishes in a fishing area; written from its callers in this project.
package com.talhanation.workers.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FishermanEntity extends AbstractWorkerEntity {
    public FishermanEntity(EntityType<? extends FishermanEntity> type, Level level) {
        super(type, level);
    }
}
