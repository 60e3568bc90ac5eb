package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.battles.SiegeWatch;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.talhanation.recruits.ClaimEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsClaim;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

/**
 * Is a village under ATTACK? True while a siege runs on its centre (the base mod's claim siege or
 * a {@link SiegeWatch} contest with this faction defending), or while assault troops of a faction
 * at war with it stand within the garrison defence radius. A wandering zombie is not an attack.
 * Answers are kept for the current game tick, since many systems ask about the same village.
 */
public final class VillageUnderAttack {

    private VillageUnderAttack() {}

    private record Answer(long tick, String attacker) {}

    private static final Map<String, Answer> CACHE = new HashMap<>();

    public static boolean isUnderAttack(ServerLevel level, String factionId, BlockPos center) {
        return explain(level, factionId, center) != null;
    }

    /** Who is attacking the village, in words, or {@code null} when it is not under attack. */
    public static String explain(ServerLevel level, String factionId, BlockPos center) {
        if (level == null || factionId == null || center == null) return null;
        long now = level.m_46467_();
        String key = factionId + "@" + center.m_121878_();
        Answer a = CACHE.get(key);
        if (a != null && a.tick() == now) return a.attacker();
        if (CACHE.size() > 4096) CACHE.clear();
        String attacker = compute(level, factionId, center);
        CACHE.put(key, new Answer(now, attacker));
        return attacker;
    }

    private static String compute(ServerLevel level, String factionId, BlockPos center) {
        SiegeWatch.Contest contest = SiegeWatch.contestAt(center);
        if (contest != null && factionId.equals(contest.defenderFactionId)) {
            return "siege by " + contest.attackerFactionId;
        }
        if (ClaimEvents.recruitsClaimManager != null) {
            RecruitsClaim claim = ClaimEvents.recruitsClaimManager.getClaim(new ChunkPos(center));
            if (claim != null && !claim.isRemoved && claim.isUnderSiege
                    && factionId.equals(claim.getOwnerFactionStringID())) {
                return "claim under siege";
            }
        }
        if (!level.m_46749_(center)) return null;
        double r = VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get();
        List<AbstractRecruitEntity> raiders = level.m_6443_(AbstractRecruitEntity.class,
                new AABB(center).m_82377_(r, 64.0, r),
                e -> e.m_6084_() && e.getPersistentData().m_128471_("VR_Attacker")
                        && FactionTargeting.atWar(FactionTargeting.factionOf(e), factionId));
        if (raiders.isEmpty()) return null;
        return raiders.size() + " attackers of " + FactionTargeting.factionOf(raiders.get(0));
    }
}
