// Stand-in for the Recruits mod's com.talhanation.recruits.entities.RecruitEntity: the plain melee recruit; written from its callers in this project.
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class RecruitEntity extends AbstractRecruitEntity {
    public RecruitEntity(EntityType<? extends RecruitEntity> type, Level level) {
        super(type, level);
    }
}
