package com.example.villagerecruits.combat;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.reve.ReveManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * RECRUIT CRITS — recruits' falling hits count as crits, and the strongest-tier (Elite /
 * VillageLeader) recruits jump to land them.
 *
 * <p><b>The crit</b> ({@link #onHurt}): when a recruit hits while falling — airborne, not climbing,
 * not in water, not blind, not riding, not sprinting — the damage is multiplied by
 * {@link #CRIT_MULTIPLIER} and crit particles and sound are played at the victim.
 *
 * <p><b>The jump</b> ({@link #onTick}): an Elite or VillageLeader recruit standing on the ground with a
 * live target in reach jumps about {@value #JUMP_LEAD} ticks before its next attack, so it is falling
 * when it swings. Server-side only.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class RecruitCrits {
    /** Vanilla crits deal 1.5×. */
    private static final float CRIT_MULTIPLIER = 1.5f;
    /** Ticks before the next attack to leave the ground. */
    private static final int JUMP_LEAD = 6;
    /** Slack in ticks around the jump moment. */
    private static final int JUMP_WINDOW = 2;

    private RecruitCrits() {}

    // --- The crit: boost + feedback on a clean falling hit. -----------------------------------

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (!VRConfig.COMMON.RECRUIT_CRITS_ENABLED.get()) return;
        DamageSource source = event.getSource();
        if (source == null) return;
        if (!(source.m_7640_() instanceof AbstractRecruitEntity recruit)) return;
        if (recruit instanceof AbstractWorkerEntity) return; // workers excluded
        if (!canCrit(recruit)) return;

        event.setAmount(event.getAmount() * CRIT_MULTIPLIER);

        LivingEntity victim = event.getEntity();
        if (victim != null && victim.m_9236_() instanceof ServerLevel level) {
            // Critical-hit particles + the crit sound.
            level.m_8767_(ParticleTypes.f_123797_, victim.m_20185_(),
                    victim.m_20186_() + victim.m_20206_() * 0.5, victim.m_20189_(),
                    8, 0.3, 0.3, 0.3, 0.1);
            level.m_5594_(null, victim.m_20183_(), SoundEvents.f_12313_, SoundSource.PLAYERS, 1f, 1f);
        }
    }

    /** Vanilla player crit conditions, applied to the recruit. */
    private static boolean canCrit(LivingEntity attacker) {
        return attacker.f_19789_ > 0f            // falling
                && !attacker.m_20096_()          // not on the ground
                && !attacker.m_6147_()           // not climbing
                && !attacker.m_20069_()          // not in water
                && !attacker.m_21023_(MobEffects.f_19610_) // not blind
                && !attacker.m_20159_()          // not riding
                && !attacker.m_20142_();         // not sprinting
    }

    // --- The jump: elite/leader recruits leap to crit. ----------------------------------------

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        if (!VRConfig.COMMON.RECRUIT_CRITS_ENABLED.get()) return;
        if (!VRConfig.COMMON.RECRUIT_CRIT_JUMP_ENABLED.get()) return;
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (!mayJumpForCrits(recruit)) return;
        if (recruit.m_9236_().m_5776_()) return;          // server-only
        if (!recruit.m_20096_() || recruit.m_20159_() || recruit.m_20069_()) return;
        if (recruit.m_6117_()) return;                    // never interrupting an active use (shield/draw)
        LivingEntity target = recruit.m_5448_();
        if (target == null || !target.m_6084_()) return;
        if (!inReach(recruit, target)) return;

        // Leap so we're airborne as the swing lands, timed from the last hit on a mob.
        int sinceAttack = recruit.f_19797_ - recruit.m_21215_();
        int interval = VRConfig.COMMON.RECRUIT_CRIT_JUMP_INTERVAL.get();
        if (sinceAttack <= 0 || sinceAttack > interval + JUMP_WINDOW) return;
        int timeToAttack = interval - sinceAttack;
        int leadOffset = timeToAttack - JUMP_LEAD;
        if (Math.abs(leadOffset) > JUMP_WINDOW) return;

        recruit.m_21569_().m_24901_(); // jump()
    }

    /** Only Elite / VillageLeader recruits jump; workers and {@link ReveManager#isSummon} recruits never do. */
    private static boolean mayJumpForCrits(AbstractRecruitEntity recruit) {
        if (recruit instanceof AbstractWorkerEntity) return false; // workers
        if (ReveManager.isSummon(recruit)) return false;           // summons
        CompoundTag data = recruit.getPersistentData();
        return data.m_128471_("VR_Elite") || data.m_128471_("VR_VillageLeader");
    }

    /** Rough melee-reach test — don't hop far short of the target. */
    private static boolean inReach(AbstractRecruitEntity recruit, LivingEntity target) {
        double reach = recruit.m_20205_() * 2.0F + target.m_20205_();
        reach += 1.0D;
        return recruit.m_20280_(target) <= reach * reach;
    }
}
