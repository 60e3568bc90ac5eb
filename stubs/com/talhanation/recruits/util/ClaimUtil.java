// Stand-in for the Recruits mod's com.talhanation.recruits.util.ClaimUtil: helpers over a claim's chunks (the living
// entities standing in them); written from its callers in this project.
package com.talhanation.recruits.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.talhanation.recruits.world.RecruitsClaim;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

public class ClaimUtil {
    /** The living entities in the claim's chunks (whole build height) that pass the filter. */
    public static List<LivingEntity> getLivingEntitiesInClaim(ServerLevel level, RecruitsClaim claim, Predicate<LivingEntity> filter) {
        List<LivingEntity> out = new ArrayList<>();
        if (level == null || claim == null) return out;
        for (ChunkPos c : claim.getClaimedChunks()) {
            AABB box = new AABB(c.m_45604_(), -64, c.m_45605_(), c.m_45608_() + 1, 320, c.m_45609_() + 1);
            for (LivingEntity e : level.m_6443_(LivingEntity.class, box, filter)) {
                if (!out.contains(e)) out.add(e);
            }
        }
        return out;
    }
}
