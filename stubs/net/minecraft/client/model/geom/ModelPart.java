// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.ModelPart: a baked model part, named after the
// layer it was baked from, with a visible flag (no geometry here).
package net.minecraft.client.model.geom;

public final class ModelPart {
    private final ModelLayerLocation layer;
    /** visible. */
    public boolean f_104207_ = true;

    public ModelPart(ModelLayerLocation layer) {
        this.layer = layer;
    }

    /** The layer this part was baked from. */
    public ModelLayerLocation layer() {
        return layer;
    }
}
