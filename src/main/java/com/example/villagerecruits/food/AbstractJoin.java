package com.example.villagerecruits.food;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/**
 * Folds live recruits back into a faction's abstract population.
 */
public final class AbstractJoin {

    private AbstractJoin() {
    }

    /**
     * Try to fold a live recruit back into the abstract population. Returns true
     * if it was added to {@code faction} and discarded from the world.
     *
     * <p>It will not join when:
     * <ul>
     *   <li>the feature is disabled in the config</li>
     *   <li>a player is within {@link VRConfig.Common#FOOD_ABSTRACT_JOIN_PLAYER_DISTANCE}</li>
     *   <li>an enemy ({@link FactionTargeting#isEnemy}) is within
     *       {@link VRConfig.Common#FOOD_ABSTRACT_JOIN_CLEAR_DISTANCE}</li>
     *   <li>the faction refuses to take it</li>
     * </ul>
     */
    public static boolean tryJoin(ServerLevel level, AbstractRecruitEntity recruit,
                                  VillageFaction faction, BlockPos center) {
        if (!VRConfig.COMMON.FOOD_ABSTRACT_JOIN.get()) {
            return false;
        }
        if (level == null || recruit == null || faction == null || center == null) {
            return false;
        }
        if (playerNearby(level, recruit)) {
            return false;
        }
        if (enemyNearby(level, recruit)) {
            return false;
        }

        AbstractRecruit man = AbstractRecruit.capture(recruit);

        // Faction refused it: leave the recruit in the world.
        if (!faction.addAbstractRecruit(center, man)) {
            return false;
        }

        VillageFactionSaveData.get(level).m_77762_();
        recruit.m_146870_();
        return true;
    }

    /** Is any non-spectator player in this level close enough to be looking at this spot? */
    private static boolean playerNearby(ServerLevel level, AbstractRecruitEntity recruit) {
        double r = VRConfig.COMMON.FOOD_ABSTRACT_JOIN_PLAYER_DISTANCE.get();
        if (r <= 0) {
            return false;
        }
        double rSq = r * r;
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_()) {
                continue;
            }
            if (p.m_20280_(recruit) <= rSq) {
                return true;
            }
        }
        return false;
    }

    /** Is a living enemy close enough that it could still be mid-fight? */
    private static boolean enemyNearby(ServerLevel level, AbstractRecruitEntity recruit) {
        double r = VRConfig.COMMON.FOOD_ABSTRACT_JOIN_CLEAR_DISTANCE.get();
        if (r <= 0) {
            return false;
        }
        AABB box = recruit.m_20191_().m_82400_(r);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box,
                other -> other != recruit && other.m_6084_())) {
            if (FactionTargeting.isEnemy(recruit, e)) {
                return true;
            }
        }
        return false;
    }

    /** Is any non-spectator player in this level within {@code radius} of {@code who}? */
    public static boolean anyoneWatching(ServerLevel level, Entity who, double radius) {
        double rSq = radius * radius;
        for (ServerPlayer p : level.m_6907_()) {
            if (!p.m_5833_() && p.m_20280_(who) <= rSq) {
                return true;
            }
        }
        return false;
    }
}
