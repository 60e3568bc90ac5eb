// Stand-in for the Recruits mod's com.talhanation.recruits.entities.HorsemanEntity: the mounted recruit; written from its callers in this project.
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HorsemanEntity extends AbstractRecruitEntity {
    public HorsemanEntity(EntityType<? extends HorsemanEntity> type, Level level) {
        super(type, level);
    }
}
