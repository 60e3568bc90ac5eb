// Stand-in for the Workers mod's com.talhanation.workers.entities.BuilderEntity: the worker that builds structures in a build area; written from its callers in this project.
package com.talhanation.workers.entities;

import com.talhanation.workers.entities.ai.BuilderWorkGoal;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BuilderEntity extends AbstractWorkerEntity {
    public BuilderEntity(EntityType<? extends BuilderEntity> type, Level level) {
        super(type, level);
    }

    protected void registerRecruitGoals() {
        super.registerRecruitGoals();
        this.f_21345_.m_25352_(6, new BuilderWorkGoal(this));
    }
}
