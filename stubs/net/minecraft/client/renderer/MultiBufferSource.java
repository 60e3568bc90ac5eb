// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.MultiBufferSource: where renderers get their
// vertex buffers; nothing is drawn here, so it hands out none.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
