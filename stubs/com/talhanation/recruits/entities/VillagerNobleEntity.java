// Stand-in for the Recruits mod's com.talhanation.recruits.entities.VillagerNobleEntity: the noble villager, a recruit that is no soldier; written from its callers in this project.
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class VillagerNobleEntity extends AbstractRecruitEntity {
    public VillagerNobleEntity(EntityType<? extends VillagerNobleEntity> type, Level level) {
        super(type, level);
    }
}
