// Stand-in for the Recruits mod's com.talhanation.recruits.client.gui.worldmap.render.MapRenderUtil: drawing helpers
// of the world map (a filled rectangle); written from its callers in this project.
package com.talhanation.recruits.client.gui.worldmap.render;

import net.minecraft.client.gui.GuiGraphics;

public class MapRenderUtil {
    public static void fill(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        graphics.m_280509_(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color);
    }

    public static void fill(GuiGraphics graphics, double x1, double y1, double x2, double y2, int color) {
        fill(graphics, (int) Math.floor(x1), (int) Math.floor(y1), (int) Math.ceil(x2), (int) Math.ceil(y2), color);
    }
}
