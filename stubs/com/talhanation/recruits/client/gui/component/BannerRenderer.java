// Stand-in for the Recruits mod's com.talhanation.recruits.client.gui.component.BannerRenderer: draws a faction's
// banner in a screen (drawing does nothing here); written from its callers in this project.
package com.talhanation.recruits.client.gui.component;

import com.talhanation.recruits.world.RecruitsFaction;
import net.minecraft.client.gui.GuiGraphics;

public class BannerRenderer {
    private final RecruitsFaction faction;

    public BannerRenderer(RecruitsFaction faction) {
        this.faction = faction;
    }

    public RecruitsFaction getFaction() { return faction; }

    public void renderBanner(GuiGraphics guiGraphics, int x, int y, int width, int height, int scale) {
    }
}
