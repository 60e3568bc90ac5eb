// Stand-in for the Recruits mod's com.talhanation.recruits.entities.CommanderEntity: the patrol leader kind of
// recruit, with an iron sword and a shield; written from its callers in this project.
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class CommanderEntity extends AbstractLeaderEntity {
    /** True while the commander falls back from a fight it cannot win. */
    public boolean retreating;

    public CommanderEntity(EntityType<? extends CommanderEntity> type, Level level) {
        super(type, level);
    }

    /** Its gear at spawn: an iron sword and a shield. */
    public void setEquipment() {
        equip(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        equip(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
    }
}
