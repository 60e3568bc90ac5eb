// Stand-in for the Workers mod's com.talhanation.workers.entities.FarmerEntity: the worker that farms a crop area; written from its callers in this project.
package com.talhanation.workers.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FarmerEntity extends AbstractWorkerEntity {
    public FarmerEntity(EntityType<? extends FarmerEntity> type, Level level) {
        super(type, level);
    }
}
