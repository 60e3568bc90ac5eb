package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Softens explosion and end-crystal hits on recruits.
 *
 * <p>Damage from such sources is divided by a configured divisor. Optionally the recruit's
 * velocity from before the hit is restored at the end of the level tick, undoing the
 * knockback.</p>
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class RecruitCrystalProtection {
    private RecruitCrystalProtection() {}

    /** Velocity before the blast per recruit, restored at the end of the level tick. */
    private static final Map<UUID, MotionBeforeBlast> MOTION = new HashMap<>();

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (recruit.m_9236_().m_5776_()) return;
        if (!VRConfig.COMMON.RECRUIT_CRYSTAL_PROTECTION_ENABLED.get()) return;
        if (!isProtected(event.getSource())) return;
        if (VRConfig.COMMON.RECRUIT_CRYSTAL_NO_KNOCKBACK.get()) {
            // putIfAbsent: if two blasts land in one tick, keep the pre-blast velocity.
            MOTION.putIfAbsent(recruit.m_20148_(), new MotionBeforeBlast(
                    recruit.m_9236_().m_46472_(), recruit.m_9236_().m_46467_(), recruit.m_20184_()));
        }
        double divisor = Math.max(1.0D,
                VRConfig.COMMON.RECRUIT_CRYSTAL_DAMAGE_DIVISOR.get());
        event.setAmount((float) (event.getAmount() / divisor));
    }

    private static boolean isProtected(DamageSource source) {
        if (source == null) return false;
        if (source.m_276093_(DamageTypes.f_268650_)) return true;
        Entity direct = source.m_7640_();
        return direct instanceof EndCrystal;
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        if (MOTION.isEmpty()) return;
        long now = level.m_46467_();
        Iterator<Map.Entry<UUID, MotionBeforeBlast>> it = MOTION.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, MotionBeforeBlast> entry = it.next();
            MotionBeforeBlast before = entry.getValue();
            if (!before.dimension.equals(level.m_46472_())) continue;
            Entity entity = level.m_8791_(entry.getKey());
            // Only restore if the hit was at most one tick ago.
            if (entity instanceof AbstractRecruitEntity recruit && !recruit.m_213877_()
                    && now - before.gameTick <= 1L) {
                recruit.m_20256_(before.motion);
                recruit.f_19812_ = true;
                recruit.f_19864_ = true;
            }
            it.remove();
        }
    }

    /** The velocity to restore, with the tick the hit happened on. */
    private record MotionBeforeBlast(ResourceKey<Level> dimension,
                                     long gameTick, Vec3 motion) {}
}
