// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Monster: a hostile mob. The monsters that hunt
// (the zombie, the creeper) go for what preys picks: a player not in creative, a villager, or a recruit (the Recruits
// mod has monsters go for its recruits as for villagers).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Monster extends PathfinderMob {
    public Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** What a hunting monster goes for. */
    protected static boolean preys(LivingEntity e) {
        return e instanceof Player p ? !p.m_7500_() && !p.m_5833_()
                : e instanceof AbstractVillager || e instanceof com.talhanation.recruits.entities.AbstractRecruitEntity;
    }
}
