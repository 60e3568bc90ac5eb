// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.Renderable: something a screen renders.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {
    /** render. */
    void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
