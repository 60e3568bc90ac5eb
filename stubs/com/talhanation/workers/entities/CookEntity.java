// Stand-in for the Workers mod's com.talhanation.workers.entities.CookEntity: the worker that cooks in a kitchen area; written from its callers in this project.
package com.talhanation.workers.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CookEntity extends AbstractWorkerEntity {
    public CookEntity(EntityType<? extends CookEntity> type, Level level) {
        super(type, level);
    }
}
