package com.example.villagerecruits.firearms.musket;

import com.example.villagerecruits.events.MusketCompatFlag;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.CrossBowmanEntity;

import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adds {@link AnyClassMusketGoal} to a recruit joining a server level, exactly once.
 * The goal decides per recruit in {@code canUse} whether it runs, so it stays registered for everyone.
 * No-op when Musket Mod isn't installed or the recruit is a CrossBowman.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class MusketGoalInstaller {

    private static final int PRIORITY = 0;

    private MusketGoalInstaller() {}

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!MusketCompatFlag.MUSKET_MOD_PRESENT) return;
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (recruit instanceof CrossBowmanEntity) return;
        install(recruit);
    }

    private static void install(AbstractRecruitEntity recruit) {
        boolean present = recruit.f_21345_.m_148105_().stream()
                .anyMatch(g -> g.m_26015_() instanceof AnyClassMusketGoal);
        if (!present) {
            recruit.f_21345_.m_25352_(PRIORITY, new AnyClassMusketGoal(recruit));
        }
    }
}
