// Stand-in for the Recruits mod's com.talhanation.recruits.entities.BowmanEntity: the bow-shooting recruit, with a bow; written from its callers in this project.
package com.talhanation.recruits.entities;

import com.talhanation.recruits.entities.ai.RecruitRangedBowAttackGoal;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class BowmanEntity extends AbstractRecruitEntity implements IRangedRecruit {
    public BowmanEntity(EntityType<? extends BowmanEntity> type, Level level) {
        super(type, level);
    }

    protected void registerRecruitGoals() {
        super.registerRecruitGoals();
        this.f_21345_.m_25352_(4, new RecruitRangedBowAttackGoal(this, 1.0D, 20.0D));
    }

    /** Its gear at spawn: a bow. */
    public void setEquipment() {
        equip(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
    }
}
