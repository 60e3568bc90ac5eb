// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.EntityRendererProvider: makes the renderer
// of an entity type from the context renderers are built in.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    /** create. */
    EntityRenderer<T> m_174009_(Context context);

    /** What renderers are built with: the model set, the model manager, and the item-in-hand renderer. */
    class Context {
        private final EntityModelSet modelSet;
        private final ModelManager modelManager;
        private final ItemInHandRenderer itemInHandRenderer;

        public Context(EntityModelSet modelSet, ModelManager modelManager, ItemInHandRenderer itemInHandRenderer) {
            this.modelSet = modelSet;
            this.modelManager = modelManager;
            this.itemInHandRenderer = itemInHandRenderer;
        }

        /** bakeLayer. */
        public ModelPart m_174023_(ModelLayerLocation layer) {
            return modelSet.m_171103_(layer);
        }

        /** getModelSet. */
        public EntityModelSet m_174027_() {
            return modelSet;
        }

        /** getModelManager. */
        public ModelManager m_266367_() {
            return modelManager;
        }

        /** getItemInHandRenderer. */
        public ItemInHandRenderer m_234598_() {
            return itemInHandRenderer;
        }
    }
}
