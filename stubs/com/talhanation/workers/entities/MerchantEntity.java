// Stand-in for the Workers mod's com.talhanation.workers.entities.MerchantEntity: the worker that trades; written from its callers in this project.
package com.talhanation.workers.entities;

import com.talhanation.workers.entities.ai.MerchantWorkGoal;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MerchantEntity extends AbstractWorkerEntity {
    public MerchantEntity(EntityType<? extends MerchantEntity> type, Level level) {
        super(type, level);
    }

    protected void registerRecruitGoals() {
        super.registerRecruitGoals();
        this.f_21345_.m_25352_(6, new MerchantWorkGoal(this));
    }
}
