// Stand-in for the Recruits mod's com.talhanation.recruits.VillagerEvents: turns a villager into a noble villager
// (a VillagerNobleEntity in its place); written from its callers in this project.
package com.talhanation.recruits;

import com.talhanation.recruits.entities.VillagerNobleEntity;
import com.talhanation.recruits.init.ModEntityTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;

public class VillagerEvents {
    public static void createNobleVillager(Villager villager) {
        if (villager == null) return;
        Level level = villager.m_9236_();
        VillagerNobleEntity noble = ModEntityTypes.VILLAGER_NOBLE.get().m_20615_(level);
        if (noble == null) return;
        noble.m_7678_(villager.m_20185_(), villager.m_20186_(), villager.m_20189_(), villager.m_146908_(), villager.m_146909_());
        level.m_7967_(noble);
        villager.m_146870_();
    }
}
