// Stand-in for the Recruits mod's com.talhanation.recruits.client.gui.worldmap.WorldMapScreen: the world map screen,
// with the claim selected on it and its right-click context menu; written from its callers in this project (it
// draws nothing).
package com.talhanation.recruits.client.gui.worldmap;

import com.talhanation.recruits.client.gui.worldmap.ui.WorldMapContextMenu;
import com.talhanation.recruits.world.RecruitsClaim;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class WorldMapScreen extends Screen {
    private final WorldMapContextMenu contextMenu = new WorldMapContextMenu(this);
    private RecruitsClaim selectedClaim;

    public WorldMapScreen() {
        super(Component.m_237113_("World Map"));
    }

    public RecruitsClaim selectedClaim() { return selectedClaim; }

    public void setSelectedClaim(RecruitsClaim claim) { this.selectedClaim = claim; }

    public WorldMapContextMenu getContextMenu() { return contextMenu; }
}
