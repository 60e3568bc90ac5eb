// Stand-in for the Workers mod's com.talhanation.workers.entities.AnimalFarmerEntity: the worker that keeps animals in a pen; written from its callers in this project.
package com.talhanation.workers.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AnimalFarmerEntity extends AbstractWorkerEntity {
    public AnimalFarmerEntity(EntityType<? extends AnimalFarmerEntity> type, Level level) {
        super(type, level);
    }
}
