package com.example.villagerecruits.technology;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.util.RecruitCombatActivity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Neutral Mobs: monsters stop targeting recruits of a faction with the
 * technology unless the recruit recently fought that monster. Zombies and
 * zombified piglins are excluded and keep targeting as usual.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class NeutralMobsHandler {

    /**
     * How long a recent fight keeps a monster provoked, in ticks (ten seconds).
     */
    private static final int PROVOKED_WINDOW_TICKS = 200;

    private NeutralMobsHandler() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Monster monster)) return;
        if (isUndead(monster)) return;

        LivingEntity next = event.getNewTarget();
        if (!(next instanceof AbstractRecruitEntity recruit)) return;

        VillageFaction faction = factionOf(recruit);
        if (faction == null) return;
        if (!TechAccess.isActive(faction, Technology.NEUTRAL_MOBS)) return;
        if (wasProvokedBy(recruit, monster)) return;

        event.setCanceled(true);
    }

    private static boolean isUndead(Mob mob) {
        return mob instanceof Zombie || mob instanceof ZombifiedPiglin;
    }

    /**
     * True when the recruit's recent opponent within the window is this monster.
     * Fails open: on any error the targeting is allowed.
     */
    private static boolean wasProvokedBy(AbstractRecruitEntity recruit, Mob monster) {
        try {
            long now = recruit.m_9236_().m_46467_();
            UUID provoker = RecruitCombatActivity.recentOpponent(recruit, now, PROVOKED_WINDOW_TICKS);
            return provoker != null && provoker.equals(monster.m_20148_());
        } catch (Throwable ignored) {
            return true;
        }
    }

    /** The recruit's faction, looked up by team name. */
    private static VillageFaction factionOf(AbstractRecruitEntity recruit) {
        Team team = recruit.m_5647_();
        return team == null ? null : VillageFactionManager.getFaction(team.m_5758_());
    }
}
