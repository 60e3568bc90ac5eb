// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.TextureAtlasSprite: one named picture
// on a texture atlas (no pixels here).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation name;

    public TextureAtlasSprite(ResourceLocation atlasLocation, ResourceLocation name) {
        this.atlasLocation = atlasLocation;
        this.name = name;
    }

    /** The atlas the sprite is on. */
    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    /** The sprite's name on its atlas. */
    public ResourceLocation name() {
        return name;
    }
}
