// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.GuiGraphics: what screens draw on. It keeps the pose
// stack and the scissor areas as the callers push them, and the text drawn on it, in order (what a reader of the
// screen sees); all other drawing does nothing.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<String> texts = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    /** The text drawn so far, in order. */
    public List<String> texts() {
        return texts;
    }

    /** pose. */
    public PoseStack m_280168_() {
        return pose;
    }

    /** enableScissor: the area is pushed (cut to the one around it). */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        int[] outer = scissors.peekLast();
        int[] area = outer == null ? new int[]{x1, y1, x2, y2}
                : new int[]{Math.max(x1, outer[0]), Math.max(y1, outer[1]), Math.min(x2, outer[2]), Math.min(y2, outer[3])};
        scissors.addLast(area);
    }

    /** disableScissor: the last area is popped. */
    public void m_280618_() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.removeLast();
    }

    /** fill. */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    /** renderOutline. */
    public void m_280637_(int x, int y, int width, int height, int color) {
    }

    /** drawCenteredString (String). */
    public void m_280137_(Font font, String text, int x, int y, int color) {
        if (text != null) texts.add(text);
    }

    /** drawCenteredString (Component). */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        if (text != null) texts.add(text.getString());
    }

    /** drawString (String, with shadow); returns the x after the text. */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    /** drawString (String); returns the x after the text. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text != null) texts.add(text);
        return text == null ? 0 : x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    /** drawString (FormattedCharSequence, with shadow); returns the x after the text. */
    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return m_280649_(font, text, x, y, color, true);
    }

    /** drawString (FormattedCharSequence); returns the x after the text. */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        if (text instanceof Font.Line line) texts.add(line.text());
        return x + font.m_92724_(text) + (shadow ? 1 : 0);
    }

    /** renderComponentTooltip. */
    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
    }

    /** blit (texture region, 256x256 sheet). */
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }

    /** blit (texture region stretched into a box). */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    /** blit (atlas sprite). */
    public void m_280159_(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
    }

    /** renderItem. */
    public void m_280480_(ItemStack stack, int x, int y) {
    }

    /** renderItemDecorations. */
    public void m_280370_(Font font, ItemStack stack, int x, int y) {
    }
}
