// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.EntityRenderer (with Forge's name tag
// event): draws an entity. Nothing is drawn here; render only asks Forge's RenderNameTagEvent listeners about
// the name tag.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class EntityRenderer<T extends Entity> {
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    /** getTextureLocation. */
    public abstract ResourceLocation m_5478_(T entity);

    /** render. */
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        RenderNameTagEvent event = new RenderNameTagEvent(entity, entity.m_7755_(), this, poseStack, buffers, packedLight, partialTick);
        MinecraftForge.EVENT_BUS.post(event);
    }
}
