/*
 * Turns a blocking recruit on the server to face whoever hurt it recently, so its raised shield
 * covers that side. The tick handler finds the attacker through shooterOf and hands it to
 * faceIfUncovered. That method rotates body, head and look control only when the threat lies well
 * outside the horizontal view direction.
 */
package com.example.villagerecruits.combat;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "village_recruits")
public final class ShieldFacing {

    /**
     * acos(0.35) is about 69.5 degrees, so threats within that angle of the view already count as
     * covered.
     */
    private static final double FACING_DOT = 0.35;

    private ShieldFacing() {}

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (!entity.m_21254_()) return;
        if (entity.m_9236_().m_5776_()) return;
        if (!(entity instanceof AbstractRecruitEntity recruit)) return;
        if (!VRConfig.COMMON.SHIELD_FACE_SHOOTER.get()) return;

        LivingEntity shooter = shooterOf(recruit);
        if (shooter == null) return;

        faceIfUncovered(recruit, shooter);
    }

    public static void faceIfUncovered(AbstractRecruitEntity recruit, LivingEntity threat) {
        if (recruit == null || threat == null || !threat.m_6084_()) return;

        Vec3 toThreat = threat.m_20182_().m_82546_(recruit.m_20182_());
        double flatSq = toThreat.f_82479_ * toThreat.f_82479_ + toThreat.f_82481_ * toThreat.f_82481_;
        // Skips a threat almost straight above or below, under 0.01 blocks away horizontally,
        // where no horizontal direction can be derived.
        if (flatSq < 1.0E-4) return;

        // horizontal cosine between view and threat direction
        Vec3 view = recruit.m_20252_(1.0F);
        double dot = (view.f_82479_ * toThreat.f_82479_ + view.f_82481_ * toThreat.f_82481_) / Math.sqrt(flatSq);
        if (dot >= FACING_DOT) return;

        // Converts the direction to a yaw where 0 faces +Z. A threat due +Z gives atan2(1, 0) = 90
        // degrees, minus 90 = 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(toThreat.f_82481_, toThreat.f_82479_)) - 90.0);
        recruit.m_146922_(yaw);
        recruit.m_5618_(yaw);
        recruit.m_5616_(yaw);
        recruit.m_21563_().m_24960_(threat, 60.0F, 60.0F);
    }

    /**
     * Returns the last attacker only while it is alive and the stored hurt stamp is within the
     * configured memory. With memory 40 and a stamp of 100, it is returned up to tick count 140
     * and is null from 141. A stamp of 0 or less gives null.
     */
    public static LivingEntity shooterOf(AbstractRecruitEntity recruit) {
        LivingEntity last = recruit.m_21188_();
        if (last == null || !last.m_6084_()) return null;

        int memory = VRConfig.COMMON.SHIELD_FACE_MEMORY_TICKS.get();
        int stamp = recruit.m_21213_();
        if (stamp <= 0 || recruit.f_19797_ - stamp > memory) return null;

        return last;
    }
}
