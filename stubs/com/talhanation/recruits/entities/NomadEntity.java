// Stand-in for the Recruits mod's com.talhanation.recruits.entities.NomadEntity: the mounted bow-shooting recruit, with a bow; written from its callers in this project.
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class NomadEntity extends AbstractRecruitEntity implements IRangedRecruit {
    public NomadEntity(EntityType<? extends NomadEntity> type, Level level) {
        super(type, level);
    }

    /** Its gear at spawn: a bow. */
    public void setEquipment() {
        equip(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
    }
}
