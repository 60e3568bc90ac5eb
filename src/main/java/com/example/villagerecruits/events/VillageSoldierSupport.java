package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.food.RecruitFoodData;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.reve.ReveManager;
import com.example.villagerecruits.sleep.RecruitSleep;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Village-soldier support: (1) passive regeneration — village soldiers slowly heal
 * and regain morale over time; the tuning knobs live in VRConfig; (2) no sleep for
 * village soldiers and summoned guardians; and (3) the shared village-soldier predicate.
 *
 * Regeneration applies ONLY to village soldiers, so recruits owned by a real
 * player are never buffed.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class VillageSoldierSupport {
    private VillageSoldierSupport() {}

    /**
     * True if {@code e} is a village-raised soldier: a recruit that is not a
     * non-soldier worker, has no owner or the village sentinel owner, and carries
     * a village faction id.
     */
    public static boolean isVillageSoldier(final LivingEntity e) {
        if (e instanceof AbstractRecruitEntity ar) {
            // Non-soldier workers are never soldiers.
            if (VillageNPCGroupManager.isNonSoldierRecruit(ar)) {
                return false;
            }
            UUID owner = ar.getOwnerUUID();
            if (owner != null && !VillageFactionManager.FAKE_OWNER.equals(owner)) return false;
            String fac = ar.getPersistentData().m_128461_("VillageFactionID");
            return fac != null && !fac.isEmpty();
        }
        return false;
    }

    /**
     * No-sleep test: always for the Reve, Herobrine and summons; for village
     * soldiers when the SOLDIER_NO_SLEEP config is on.
     */
    public static boolean suppressSleep(final AbstractRecruitEntity recruit) {
        if (ReveManager.isReve(recruit)
                || ReveManager.isHerobrine(recruit)
                || ReveManager.isSummon(recruit)) {
            return true;
        }
        return VRConfig.COMMON.SOLDIER_NO_SLEEP.get()
                && isVillageSoldier(recruit);
    }

    /** During a fight these soldiers do not passively heal or regain morale. */
    private static boolean isFighting(final AbstractRecruitEntity recruit) {
        if (recruit.m_5448_() != null && recruit.m_5448_().m_6084_()) return true;
        CompoundTag pd = recruit.getPersistentData();
        return pd.m_128471_("VR_Attacker") || pd.m_128471_("VR_InAttack");
    }

    @SubscribeEvent
    public static void onSoldierTick(final LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        if (e.m_9236_().m_5776_()) return;
        if (!(e instanceof AbstractRecruitEntity ar)) return;
        // Wake a sleeping recruit that must not sleep, unless the custom sleep holds it.
        if (suppressSleep(ar) && ar.m_5803_() && !RecruitSleep.isAsleep(ar)) {
            ar.m_5796_();
        }
        // Regen + morale for village soldiers only.
        if (!VRConfig.COMMON.SOLDIER_PASSIVE_REGEN_ENABLED.get()) return;
        if (!isVillageSoldier(ar)) return;
        // Health regeneration is left to the food system where it applies.
        boolean healingAllowed = !RecruitFoodData.applies(ar);
        // Stagger recruits across the interval by their entity id.
        int interval = VRConfig.COMMON.SOLDIER_REGEN_INTERVAL_TICKS.get();
        if (((ar.f_19797_ + (ar.m_19879_() & 31)) % interval) != 0) return;

        if (isFighting(ar)) return;

        float max = ar.m_21233_();
        if (healingAllowed && ar.m_21223_() < max) {
            float amt = VRConfig.COMMON.SOLDIER_REGEN_AMOUNT.get().floatValue();
            if (amt > 0.0f) ar.m_5634_(amt);
        }
        try {
            float m = ar.getMorale();
            if (m < 100.0f) ar.setMoral(Math.min(100.0f, m + 1.0f));
        } catch (Throwable ignored) {}
    }
}
