// Stand-in for the Workers mod's com.talhanation.workers.entities.AnimalFarmerEntity: the worker that keeps animals in
// a pen (here: shearing the sheep of a shearing pen, AnimalFarmerWorkGoal); written from its callers in this project.
package com.talhanation.workers.entities;

import com.talhanation.workers.entities.ai.AnimalFarmerWorkGoal;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AnimalFarmerEntity extends AbstractWorkerEntity {
    public AnimalFarmerEntity(EntityType<? extends AnimalFarmerEntity> type, Level level) {
        super(type, level);
    }

    protected void registerRecruitGoals() {
        super.registerRecruitGoals();
        this.f_21345_.m_25352_(6, new AnimalFarmerWorkGoal(this));
    }
}
