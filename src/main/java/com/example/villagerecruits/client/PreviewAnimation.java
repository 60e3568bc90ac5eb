package com.example.villagerecruits.client;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Keeps the armory's preview body alive between frames: it is never ticked by a level,
 * so its age advances here and it turns slowly so every side of the kit is seen.
 */
@OnlyIn(Dist.CLIENT)
public final class PreviewAnimation {
    /** Degrees turned per client tick. */
    private static final float TURN = 2.0F;

    private PreviewAnimation() {}

    public static void tick(LivingEntity preview) {
        if (preview == null) return;
        preview.f_19797_++;
        float yaw = (preview.f_20883_ + TURN) % 360.0F;
        preview.f_20883_ = yaw;
        preview.f_20885_ = yaw;
        preview.m_146922_(yaw);
    }
}
