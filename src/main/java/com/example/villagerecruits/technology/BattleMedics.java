package com.example.villagerecruits.technology;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Battle Medics: every elite of a faction with the technology throws Instant Health II at
 * wounded allies and players nearby, battleMedicCharges throws before a cooldown that restores
 * them all.
 */
public final class BattleMedics {

    /** Health restored by an Instant Health II splash. */
    private static final float HEAL_II = 8.0f;

    /** Throws spent since the last recovery, per medic. */
    private static final Map<UUID, Integer> SPENT = new ConcurrentHashMap<>();
    /** Game time at which a spent medic recovers its charges. */
    private static final Map<UUID, Long> RECOVER_AT = new ConcurrentHashMap<>();

    private BattleMedics() {}

    /** Called once a second for an elite. */
    public static void tick(ServerLevel level, AbstractRecruitEntity recruit) {
        if (recruit == null || !recruit.m_6084_()) return;
        if (!TechAccess.isActive(recruit, Technology.BATTLE_MEDICS)) return;
        UUID id = recruit.m_20148_();
        long now = level.m_46467_();
        Long recover = RECOVER_AT.get(id);
        if (recover != null) {
            if (now < recover) return;
            RECOVER_AT.remove(id);
            SPENT.remove(id);
        }
        LivingEntity patient = CombatMedics.findPatient(level, recruit,
                VRConfig.COMMON.TECH_BATTLE_MEDIC_RANGE.get(),
                VRConfig.COMMON.TECH_BATTLE_MEDIC_SAFE_RADIUS.get(),
                VRConfig.COMMON.TECH_BATTLE_MEDIC_HEAL_BELOW.get());
        if (patient == null) return;
        if (VRConfig.COMMON.TECH_BATTLE_MEDIC_HEALING_FIRST.get()) CombatMedics.holdFire(recruit);
        patient.m_5634_(HEAL_II);
        int spent = SPENT.merge(id, 1, Integer::sum);
        if (spent >= VRConfig.COMMON.TECH_BATTLE_MEDIC_CHARGES.get()) {
            RECOVER_AT.put(id, now + VRConfig.COMMON.TECH_BATTLE_MEDIC_COOLDOWN_TICKS.get());
        }
    }

    public static void reset() {
        SPENT.clear();
        RECOVER_AT.clear();
    }
}
