// Stand-in for the Recruits mod's com.talhanation.recruits.client.gui.RecruitInventoryScreen: the screen of a
// recruit's inventory menu; written from its callers in this project (it draws nothing).
package com.talhanation.recruits.client.gui;

import com.talhanation.recruits.inventory.RecruitInventoryMenu;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class RecruitInventoryScreen extends AbstractContainerScreen<RecruitInventoryMenu> {
    public RecruitInventoryScreen(RecruitInventoryMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }
}
