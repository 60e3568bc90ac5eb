package com.example.villagerecruits.util;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Remembers, per recruit, when it last took part in a fight (hurt or hurting), who its last
 * opponent was, and when it was last hurt. Filled from the damage events; read by the siege,
 * rally, recall and stuck-recovery logic. In memory only, cleared on world unload.
 */
@Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RecruitCombatActivity {
    private RecruitCombatActivity() {}

    private static final class Activity {
        long lastCombat = Long.MIN_VALUE;
        long lastHurt = Long.MIN_VALUE;
        UUID opponent;
        long opponentAt = Long.MIN_VALUE;
    }

    private static final Map<UUID, Activity> ACTIVITY = new HashMap<>();

    @SubscribeEvent(priority = EventPriority.MONITOR)
    public static void onHurt(LivingHurtEvent event) {
        if (event.isCanceled()) return;
        LivingEntity victim = event.getEntity();
        if (victim == null || victim.m_9236_().f_46443_) return;
        long now = victim.m_9236_().m_46467_();
        Entity attacker = event.getSource().m_7639_();

        if (victim instanceof AbstractRecruitEntity) {
            Activity a = ACTIVITY.computeIfAbsent(victim.m_20148_(), k -> new Activity());
            a.lastHurt = now;
            a.lastCombat = now;
            if (attacker != null && attacker != victim) {
                a.opponent = attacker.m_20148_();
                a.opponentAt = now;
            }
        }
        if (attacker instanceof AbstractRecruitEntity && attacker != victim) {
            Activity a = ACTIVITY.computeIfAbsent(attacker.m_20148_(), k -> new Activity());
            a.lastCombat = now;
            a.opponent = victim.m_20148_();
            a.opponentAt = now;
        }
    }

    /** Hurt or hurting within the last {@code window} ticks. */
    public static boolean recentCombat(AbstractRecruitEntity recruit, long now, long window) {
        Activity a = recruit == null ? null : ACTIVITY.get(recruit.m_20148_());
        return a != null && within(a.lastCombat, now, window);
    }

    /** Hurt within the last {@code window} ticks. */
    public static boolean recentlyHurt(AbstractRecruitEntity recruit, long now, long window) {
        Activity a = recruit == null ? null : ACTIVITY.get(recruit.m_20148_());
        return a != null && within(a.lastHurt, now, window);
    }

    /** The last opponent if the exchange with it lies within {@code window} ticks, else null. */
    public static UUID recentOpponent(AbstractRecruitEntity recruit, long now, long window) {
        Activity a = recruit == null ? null : ACTIVITY.get(recruit.m_20148_());
        return a != null && within(a.opponentAt, now, window) ? a.opponent : null;
    }

    public static void reset() {
        ACTIVITY.clear();
    }

    private static boolean within(long at, long now, long window) {
        return at != Long.MIN_VALUE && now >= at && now - at <= window;
    }
}
