// Stand-in for the Recruits mod's com.talhanation.recruits.inventory.RecruitInventoryMenu: the container menu of a
// recruit's inventory, knowing its recruit, with a slot for each of the recruit's inventory slots (worn equipment
// first, then the pack); written from its callers in this project.
package com.talhanation.recruits.inventory;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public class RecruitInventoryMenu extends AbstractContainerMenu {
    private final AbstractRecruitEntity recruit;

    public RecruitInventoryMenu(AbstractRecruitEntity recruit) {
        this.recruit = recruit;
    }

    public RecruitInventoryMenu(int id, AbstractRecruitEntity recruit, Inventory playerInventory) {
        super(id);
        this.recruit = recruit;
        for (int i = 0; i < recruit.getInventory().m_6643_(); i++) {
            this.m_38897_(new Slot(recruit.getInventory(), i, i < 6 ? 8 : 80 + ((i - 6) % 6) * 18, i < 6 ? 18 + i * 18 : 18 + ((i - 6) / 6) * 18));
        }
    }

    public AbstractRecruitEntity getRecruit() { return recruit; }
}
