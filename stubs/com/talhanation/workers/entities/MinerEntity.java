// Stand-in for the Workers mod's com.talhanation.workers.entities.MinerEntity: the worker that mines in a mining area; written from its callers in this project.
package com.talhanation.workers.entities;

import com.talhanation.workers.entities.ai.MinerWorkGoal;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MinerEntity extends AbstractWorkerEntity {
    public MinerEntity(EntityType<? extends MinerEntity> type, Level level) {
        super(type, level);
    }

    protected void registerRecruitGoals() {
        super.registerRecruitGoals();
        this.f_21345_.m_25352_(6, new MinerWorkGoal(this));
    }
}
