package com.example.villagerecruits.client.wiki;

import com.example.villagerecruits.wiki.WikiBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Lays out a wiki image or animation block: a 16:9 frame as wide as the column (at most
 * {@link #MAX_H} high) holding the picture named by {@link WikiBlock#src}, with the block's
 * text as a caption under it.
 */
@OnlyIn(Dist.CLIENT)
public final class WikiImages {
    private static final int MAX_H = 120;
    private static final int CAPTION = 12;

    private WikiImages() {}

    private static int frameHeight(int width) {
        return Math.min(MAX_H, Math.max(0, width) * 9 / 16);
    }

    /** The block's height at this column width, caption included. */
    public static int height(WikiBlock b, int width) {
        return frameHeight(width) + (b.text.isEmpty() ? 0 : CAPTION) + 4;
    }

    /** Draws the block at y and returns the y of the next block. */
    public static int draw(GuiGraphics g, WikiBlock b, int x, int y, int width) {
        int h = frameHeight(width);
        g.m_280509_(x, y, x + width, y + h, 0xFF202030);
        g.m_280509_(x + 1, y + 1, x + width - 1, y + h - 1, 0xFF101018);
        ResourceLocation picture = b.src.isEmpty() ? null : ResourceLocation.m_135820_(b.src);
        if (picture != null && h > 2) g.m_280411_(picture, x + 1, y + 1, width - 2, h - 2, 0, 0, width - 2, h - 2, width - 2, h - 2);
        if (!b.text.isEmpty()) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null) g.m_280056_(mc.f_91062_, mc.f_91062_.m_92834_(b.text, width), x, y + h + 2, 0xFFAAAAAA, false);
        }
        return y + height(b, width);
    }
}
