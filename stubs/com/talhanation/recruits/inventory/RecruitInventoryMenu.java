// Stand-in for the Recruits mod's com.talhanation.recruits.inventory.RecruitInventoryMenu: the container menu of a
// recruit's inventory, knowing its recruit; written from its callers in this project.
package com.talhanation.recruits.inventory;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class RecruitInventoryMenu extends AbstractContainerMenu {
    private final AbstractRecruitEntity recruit;

    public RecruitInventoryMenu(AbstractRecruitEntity recruit) {
        this.recruit = recruit;
    }

    public AbstractRecruitEntity getRecruit() { return recruit; }
}
