// Stand-in for the Recruits mod's com.talhanation.recruits.entities.CrossBowmanEntity: the crossbow-shooting recruit; written from its callers in this project.
package com.talhanation.recruits.entities;

import com.talhanation.recruits.entities.ai.RecruitRangedCrossbowAttackGoal;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CrossBowmanEntity extends AbstractRecruitEntity implements IRangedRecruit {
    public CrossBowmanEntity(EntityType<? extends CrossBowmanEntity> type, Level level) {
        super(type, level);
    }

    protected void registerRecruitGoals() {
        super.registerRecruitGoals();
        this.f_21345_.m_25352_(4, new RecruitRangedCrossbowAttackGoal(this, 16.0D));
    }
}
