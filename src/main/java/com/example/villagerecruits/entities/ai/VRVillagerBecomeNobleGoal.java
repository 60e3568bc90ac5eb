/*
 * Turns an eligible villager into a Noble after a randomized wait, provided no Noble is within
 * SCAN_RADIUS and at least MIN_VILLAGERS villagers are. m_8056_ seeds the timer, m_8037_ counts it
 * down, and m_8045_ stays true only while the timer is positive. The checks and creation all
 * happen in m_8041_. That method calls eligible again because profession, trades or config may
 * have changed during the wait. eligible is static and is also the last part of the start
 * condition in m_8036_.
 */
package com.example.villagerecruits.entities.ai;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.VillagerEvents;
import com.talhanation.recruits.entities.VillagerNobleEntity;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;

/**
 * Lets an eligible villager become a Noble after a waiting period, provided
 * there is no Noble nearby and enough villagers live around it.
 */
public class VRVillagerBecomeNobleGoal extends Goal
{
    // Search radius and villager count needed before a Noble is created.
    private static final double SCAN_RADIUS = 100.0;
    private static final int MIN_VILLAGERS = 7;

    public final Villager villager;
    private int timer;

    public VRVillagerBecomeNobleGoal(Villager villager)
    {
        super();
        this.villager = villager;
    }

    @Override
    public boolean m_8036_()
    {
        // Both villager flags, m_6162_ and m_5803_, must be false, and eligible is tested last, so
        // its config reads happen only when those flags pass.
        return !this.villager.m_6162_() && !this.villager.m_5803_() && eligible(this.villager);
    }

    @Override
    public boolean m_8045_()
    {
        return this.timer > 0;
    }

    @Override
    public void m_8056_()
    {
        super.m_8056_();
        // The wait is 1200 plus m_188503_(600) from the villager's m_217043_. Each start reseeds
        // it, so an interrupted wait begins again from a fresh value.
        this.timer = 1200 + this.villager.m_217043_().m_188503_(600);
    }

    @Override
    public void m_8037_()
    {
        super.m_8037_();
        // The count drops only while the level's m_5776_ is false and never goes below zero.
        // m_8045_ therefore turns false exactly when it reaches zero.
        if (!this.villager.m_9236_().m_5776_() && this.timer > 0)
        {
            --this.timer;
        }
    }

    @Override
    public void m_8041_()
    {
        super.m_8041_();
        // This is the same level check that gates the countdown. When m_5776_ is true, nothing is
        // scanned or created.
        if (this.villager.m_9236_().m_5776_())
        {
            return;
        }
        if (!eligible(this.villager))
        {
            return;
        }

        List<LivingEntity> nearby = this.villager.m_9236_().m_45976_(
            LivingEntity.class,
            this.villager.m_20191_().m_82400_(SCAN_RADIUS)
        );
        // The Noble scan runs before the count, so a single Noble anywhere in the box aborts the
        // goal whatever the population.
        for (LivingEntity e : nearby)
        {
            if (e instanceof VillagerNobleEntity)
            {
                return; // There's already a Noble in this hamlet.
            }
        }

        int villagers = 0;
        for (LivingEntity e : nearby)
        {
            if (e instanceof Villager)
            {
                villagers++;
            }
        }

        // Example: eight Villager instances in the box gives 8 >= 7, so a Noble is created. Six
        // gives nothing, and the goal has to start and wait again.
        if (villagers >= MIN_VILLAGERS)
        {
            VillagerEvents.createNobleVillager(this.villager);
        }
    }

    /**
     * There are three independent paths to true: profession f_35585_ always; f_35596_ only when
     * NOBLE_FROM_NITWITS is on; and any profession when NOBLE_FROM_UNTRADED is on, level is at
     * most 1 and zerotrades is 0. Null and every other case give false.
     */
    public static boolean eligible(Villager villager)
    {
        if (villager == null)
        {
            return false;
        }

        VillagerData data = villager.m_7141_();
        VillagerProfession profession = data.m_35571_();
        if (profession == VillagerProfession.f_35585_)
        {
            // Always eligible.
            return true;
        }
        if (VRConfig.COMMON.NOBLE_FROM_NITWITS.get() && profession == VillagerProfession.f_35596_)
        {
            // Optionally add nitwits to the fray.
            return true;
        }
        if (VRConfig.COMMON.NOBLE_FROM_UNTRADED.get())
        {
            int level = data.m_35576_();
            int zerotrades = villager.m_7809_();
            // Example: with NOBLE_FROM_UNTRADED on, level 1 with zerotrades 0 qualifies. Level 2,
            // or zerotrades 3, falls through to false.
            if (level <= 1 && zerotrades == 0)
            {
                // Optionally add villagers to the fray.
                return true;
            }
        }
        return false;
    }
}
