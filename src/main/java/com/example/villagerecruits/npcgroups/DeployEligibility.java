package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.tanks.FactoryGuards;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.HorsemanEntity;
import com.talhanation.recruits.entities.NomadEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Decides which members of a village garrison may be sent out of the village.
 */
public final class DeployEligibility {

    private DeployEligibility() {}

    /**
     * Whether this entity must stay home: mounted entities, factory guards and,
     * depending on config, commanders, nomads and horsemen.
     */
    public static boolean staysHome(Entity e) {
        if (e == null) return false;
        if (e.m_20159_()) return true;                      // mounted
        if (FactoryGuards.isGuard(e)) return true;          // factory guard
        if ((VRConfig.COMMON.DEPLOY_EXCLUDE_COMMANDERS.get()) && VillageCommanderManager.isCommander(e)) return true;
        if ((VRConfig.COMMON.DEPLOY_EXCLUDE_NOMADS.get()) && e instanceof NomadEntity) return true;
        if ((VRConfig.COMMON.DEPLOY_EXCLUDE_HORSEMEN.get()) && e instanceof HorsemanEntity) return true;
        return false;
    }

    /** Id variant: a recruit not loaded into the world has no entity and does not count as staying home. */
    public static boolean staysHome(ServerLevel level, UUID id) {
        if (level == null || id == null) return false;
        return staysHome(level.m_8791_(id));
    }

    /**
     * Whether commanders may be sent along with a deployment.
     */
    public static boolean commandersMayDeploy() {
        return !(VRConfig.COMMON.DEPLOY_EXCLUDE_COMMANDERS.get());
    }

    /**
     * Reduces the given members to those who may march. Never includes the leader.
     */
    public static List<UUID> filterDeployable(ServerLevel level, Collection<UUID> members, UUID leader) {
        List<UUID> out = new ArrayList<>(members == null ? 0 : members.size());
        if (members == null) return out;
        for (UUID id : members) {
            if (id == null) continue;
            if (leader != null && leader.equals(id)) continue; // the leader stays
            if (staysHome(level, id)) continue;
            out.add(id);
        }
        return out;
    }

    /**
     * Counts the loaded recruits among the members (leader excluded) that must stay home.
     */
    public static int countHeldBack(ServerLevel level, Collection<UUID> members, UUID leader) {
        if (level == null || members == null) return 0;
        int n = 0;
        for (UUID id : members) {
            if (id == null) continue;
            if (leader != null && leader.equals(id)) continue;
            net.minecraft.world.entity.Entity e = level.m_8791_(id);
            if (!(e instanceof AbstractRecruitEntity)) continue;
            if (!staysHome(e)) continue;
            n++;
        }
        return n;
    }
}
