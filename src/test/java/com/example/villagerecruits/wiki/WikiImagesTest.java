/*
 * Builds a wiki image block the way it arrives from the server: kind, caption and texture path are
 * written into a buffer and read back through WikiBlock.read. The block is then drawn through a
 * GuiGraphics subclass whose overridden eleven-argument method records each texture it receives
 * and draws nothing. The test checks that exactly one texture is recorded, the one the block
 * names.
 */
package com.example.villagerecruits.wiki;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.client.wiki.WikiImages;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** A wiki image block draws the picture it names inside its frame. */
class WikiImagesTest {

    @Test
    void anImageBlockDrawsThePictureItNames() throws Exception {
        TestServer.start();
        // The block as the server sends it in a wiki page.
        FriendlyByteBuf buf = new FriendlyByteBuf();
        // The write order (kind, caption, then path) must match the order WikiBlock.read expects.
        buf.m_130068_(WikiBlock.Kind.IMAGE);
        buf.m_130070_("The tower");
        buf.m_130070_("village_recruits:textures/wiki/tower.png");
        WikiBlock block = WikiBlock.read(buf);

        List<ResourceLocation> drawn = new ArrayList<>();
        GuiGraphics graphics = new GuiGraphics(Minecraft.m_91087_(), null) {
            @Override
            public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                                  int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
                // Records the texture only; the coordinates and sizes are not checked.
                drawn.add(texture);
            }
        };
        // The block is drawn at 10, 10 with a width of 160. The list must then hold exactly one
        // entry, whose namespace and path come from the string written above.
        WikiImages.draw(graphics, block, 10, 10, 160);
        assertEquals(List.of(ResourceLocation.fromNamespaceAndPath("village_recruits", "textures/wiki/tower.png")), drawn);
    }
}
