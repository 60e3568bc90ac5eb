package com.example.villagerecruits.namedex;

import com.example.villagerecruits.npcgroups.EliteRecruitManager;
import com.example.villagerecruits.npcgroups.LeaderEnhancementManager;
import com.talhanation.recruits.RecruitEvent;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * When the Champions page records a name ({@link NameDex#discover}): an elite when the player kills it (a kill by
 * one of his own recruits counts as his) or hires it; a village leader when he kills it. Last in line, so a death
 * or hire another handler cancels records nothing.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class NameDexEvents {

    private NameDexEvents() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity dead) || !(dead.m_9236_() instanceof ServerLevel level)) return;
        boolean elite = EliteRecruitManager.isElite(dead);
        boolean leader = dead.getPersistentData().m_128471_(LeaderEnhancementManager.LEADER_FLAG);
        if (!elite && !leader) return;
        Entity source = event.getSource().m_7639_();
        if (source instanceof ServerPlayer killer) {
            if (leader) NameDex.discover(killer, false, dead.getPersistentData().m_128461_(LeaderEnhancementManager.LEADER_NAME));
            if (elite) NameDex.discover(killer, true, name(dead));
        } else if (elite && source instanceof AbstractRecruitEntity recruit && recruit.getOwnerUUID() != null) {
            NameDex.discover(level.m_7654_().m_6846_().m_11259_(recruit.getOwnerUUID()), true, name(dead));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHired(RecruitEvent.Hired event) {
        if (event.getPlayer() instanceof ServerPlayer player && EliteRecruitManager.isElite(event.getRecruit())) {
            NameDex.discover(player, true, name(event.getRecruit()));
        }
    }

    private static String name(AbstractRecruitEntity recruit) {
        Component name = recruit.m_7770_();
        return name == null ? null : name.getString();
    }
}
