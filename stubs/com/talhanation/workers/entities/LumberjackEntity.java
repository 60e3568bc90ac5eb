// Stand-in for the Workers mod's com.talhanation.workers.entities.LumberjackEntity: the worker that cuts trees in a lumber area; written from its callers in this project.
package com.talhanation.workers.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class LumberjackEntity extends AbstractWorkerEntity {
    public LumberjackEntity(EntityType<? extends LumberjackEntity> type, Level level) {
        super(type, level);
    }
}
