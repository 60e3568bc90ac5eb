// Stand-in for the Recruits mod's com.talhanation.recruits.client.render.RecruitHumanRenderer: draws recruits as humans (render and getTextureLocation
// under the names the project overrides; nothing is drawn); written from its callers in this project.
package com.talhanation.recruits.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Either render name ends in EntityRenderer's base render, which draws at most a name tag, while
 * Recruits' own renderer draws the recruit as a human model.
 */
public class RecruitHumanRenderer extends EntityRenderer<AbstractRecruitEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("recruits", "textures/entity/recruit_human.png");

    public RecruitHumanRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    public ResourceLocation getTextureLocation(AbstractRecruitEntity recruit) {
        return TEXTURE;
    }

    public void render(AbstractRecruitEntity recruit, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        super.m_7392_(recruit, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(AbstractRecruitEntity recruit) {
        return getTextureLocation(recruit);
    }

    @Override
    public void m_7392_(AbstractRecruitEntity recruit, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        render(recruit, yaw, partialTick, pose, buffers, light);
    }
}
