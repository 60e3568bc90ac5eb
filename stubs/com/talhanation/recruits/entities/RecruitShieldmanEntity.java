// Stand-in for the Recruits mod's com.talhanation.recruits.entities.RecruitShieldmanEntity: the shield-bearing recruit, with an iron sword and a shield; written from its callers in this project.
package com.talhanation.recruits.entities;

import com.talhanation.recruits.entities.ai.UseShield;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class RecruitShieldmanEntity extends AbstractRecruitEntity {
    public RecruitShieldmanEntity(EntityType<? extends RecruitShieldmanEntity> type, Level level) {
        super(type, level);
    }

    protected void registerRecruitGoals() {
        super.registerRecruitGoals();
        this.f_21345_.m_25352_(2, new UseShield(this));
    }

    /** Its gear at spawn: an iron sword and a shield. */
    public void setEquipment() {
        equip(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        equip(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
    }
}
