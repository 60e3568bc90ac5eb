package com.example.villagerecruits.technology;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.npcgroups.EliteRecruitManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;

/**
 * Combat Medics: a share of ordinary soldiers train as medics (rolled once per soldier, capped at
 * one per combatMedicPerSoldiers soldiers around him). A medic throws one Instant Health potion
 * at a wounded ally, then waits out the cooldown.
 */
public final class CombatMedics {

    static final String TAG_ROLLED = "VR_MedicRolled";
    static final String TAG_MEDIC = "VR_CombatMedic";
    /** Half-width of the box in which a village's soldiers are counted for the cap. */
    private static final double VILLAGE_RADIUS = 96.0;
    /** Health restored by an Instant Health I splash. */
    private static final float HEAL_I = 4.0f;
    private static final Random RANDOM = new Random();

    /** Game time at which each medic's potion is back. */
    private static final Map<UUID, Long> READY_AT = new ConcurrentHashMap<>();

    private CombatMedics() {}

    public static void tick(ServerLevel level, AbstractRecruitEntity recruit) {
        long now = level.m_46467_();
        if (now % 20L != 0L || recruit == null || !recruit.m_6084_()) return;
        if (!VRConfig.COMMON.TECH_COMBAT_MEDIC_ENABLED.get()) return;
        if (EliteRecruitManager.isElite(recruit)) return;
        if (!TechAccess.isActive(recruit, Technology.COMBAT_MEDICS)) return;
        CompoundTag tag = recruit.getPersistentData();
        if (!tag.m_128471_(TAG_ROLLED)) {
            if (tag.m_128471_("VR_Commander") || tag.m_128471_("VR_VillageLeader")) return;
            if (!roomForMedic(level, recruit)) return; // left unrolled, asked again later
            tag.m_128379_(TAG_ROLLED, true);
            tag.m_128379_(TAG_MEDIC, RANDOM.nextDouble() < VRConfig.COMMON.TECH_COMBAT_MEDIC_CHANCE.get());
        }
        if (!tag.m_128471_(TAG_MEDIC)) return;
        if (now < READY_AT.getOrDefault(recruit.m_20148_(), 0L)) return;
        LivingEntity patient = findPatient(level, recruit,
                VRConfig.COMMON.TECH_COMBAT_MEDIC_RANGE.get(),
                VRConfig.COMMON.TECH_COMBAT_MEDIC_SAFE_RADIUS.get(),
                VRConfig.COMMON.TECH_COMBAT_MEDIC_HEAL_BELOW.get());
        if (patient == null) return;
        if (VRConfig.COMMON.TECH_COMBAT_MEDIC_HEALING_FIRST.get()) holdFire(recruit);
        patient.m_5634_(HEAL_I);
        READY_AT.put(recruit.m_20148_(), now + VRConfig.COMMON.TECH_COMBAT_MEDIC_COOLDOWN_TICKS.get());
    }

    /** The cap: one medic per combatMedicPerSoldiers soldiers of the same faction around him. */
    private static boolean roomForMedic(ServerLevel level, AbstractRecruitEntity recruit) {
        int per = VRConfig.COMMON.TECH_COMBAT_MEDIC_PER_SOLDIERS.get();
        if (per <= 0) return true;
        String faction = FactionTargeting.factionOf(recruit);
        if (faction == null) return false;
        List<AbstractRecruitEntity> around = level.m_6443_(AbstractRecruitEntity.class,
                recruit.m_20191_().m_82400_(VILLAGE_RADIUS),
                r -> r.m_6084_() && faction.equals(FactionTargeting.factionOf(r)));
        int medics = 0;
        for (AbstractRecruitEntity r : around) if (r.getPersistentData().m_128471_(TAG_MEDIC)) medics++;
        return medics < around.size() / per;
    }

    /**
     * The most wounded ally within range below the health fraction, with no enemy within the
     * safe radius of the patient; null when there is none.
     */
    static LivingEntity findPatient(ServerLevel level, AbstractRecruitEntity medic, double range,
                                    double safeRadius, double healBelow) {
        AABB box = medic.m_20191_().m_82400_(range);
        LivingEntity best = null;
        double bestFraction = healBelow;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, e -> e.m_6084_())) {
            if (e != medic && !FactionTargeting.areAllied(medic, e)) continue;
            double fraction = e.m_21223_() / Math.max(1.0f, e.m_21233_());
            if (fraction >= bestFraction) continue;
            if (enemyNear(level, medic, e, safeRadius)) continue;
            best = e;
            bestFraction = fraction;
        }
        return best;
    }

    private static boolean enemyNear(ServerLevel level, AbstractRecruitEntity medic, LivingEntity patient,
                                     double radius) {
        if (radius <= 0.0) return false;
        return !level.m_6443_(LivingEntity.class, patient.m_20191_().m_82400_(radius),
                e -> e.m_6084_() && (e instanceof Monster || FactionTargeting.isEnemy(medic, e))).isEmpty();
    }

    /** Healing first: the medic drops a target of its own choosing, never the one hitting it. */
    static void holdFire(AbstractRecruitEntity medic) {
        LivingEntity target = medic.m_5448_();
        if (target != null && target != medic.m_21188_()) medic.m_6710_(null);
    }

    public static void reset() {
        READY_AT.clear();
    }
}
