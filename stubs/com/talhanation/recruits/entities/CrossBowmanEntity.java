// Stand-in for the Recruits mod's com.talhanation.recruits.entities.CrossBowmanEntity: the crossbow-shooting recruit, with a crossbow (with Musket Mod
// loaded it also fires a musket it holds); written from its callers in this project.
package com.talhanation.recruits.entities;

import com.talhanation.recruits.compat.musketmod.MusketWeapon;
import com.talhanation.recruits.entities.ai.RecruitRangedCrossbowAttackGoal;
import com.talhanation.recruits.entities.ai.compat.RecruitRangedMusketAttackGoal;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;

public class CrossBowmanEntity extends AbstractRecruitEntity implements IRangedRecruit {
    public CrossBowmanEntity(EntityType<? extends CrossBowmanEntity> type, Level level) {
        super(type, level);
    }

    protected void registerRecruitGoals() {
        super.registerRecruitGoals();
        this.f_21345_.m_25352_(4, new RecruitRangedCrossbowAttackGoal(this, 16.0D));
        if (ModList.get().isLoaded("musketmod")) this.f_21345_.m_25352_(4, new RecruitRangedMusketAttackGoal(this, new MusketWeapon()));
    }

    /** Its gear at spawn: a crossbow. */
    public void setEquipment() {
        equip(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42717_));
    }
}
