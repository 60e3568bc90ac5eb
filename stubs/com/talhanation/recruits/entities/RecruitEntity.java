// Stand-in for the Recruits mod's com.talhanation.recruits.entities.RecruitEntity: the plain melee recruit, with an iron sword; written from its callers in this project.
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class RecruitEntity extends AbstractRecruitEntity {
    public RecruitEntity(EntityType<? extends RecruitEntity> type, Level level) {
        super(type, level);
    }

    /** Its gear at spawn: an iron sword. */
    public void setEquipment() {
        equip(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
    }
}
