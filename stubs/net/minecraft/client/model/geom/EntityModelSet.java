// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.EntityModelSet: bakes model layers into parts.
package net.minecraft.client.model.geom;

public class EntityModelSet {
    /** bakeLayer. */
    public ModelPart m_171103_(ModelLayerLocation layer) {
        return new ModelPart(layer);
    }
}
