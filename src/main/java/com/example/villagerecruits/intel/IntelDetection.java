/*
 * Sweeps every faction's village centres and marks villages as suspected. At each centre that
 * passes m_143340_, living enemy recruits within detectionRadius make their own faction's nearest
 * village suspected. When contractor detection is on, nearby players for whom m_5647_ is null make
 * the villages that issued their held contracts suspected. All marking goes through
 * IntelData.suspect, and the class keeps no state of its own.
 */
package com.example.villagerecruits.intel;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.Contract;
import com.example.villagerecruits.contracts.ContractData;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/**
 * What makes a faction go looking: enemy soldiers seen within {@code detectionRadius} of one of its
 * online villages (their nearest village becomes SUSPECTED), and a factionless player there
 * carrying a contract from a village it has never heard of (that village becomes SUSPECTED).
 */
public final class IntelDetection
{
    private IntelDetection() {}

    public static void scan(ServerLevel level)
    {
        if (level == null) return;
        int radius = VRConfig.COMMON.INTEL_DETECTION_RADIUS.get();
        boolean contractors = VRConfig.COMMON.INTEL_CONTRACTOR_DETECTION.get();
        for (VillageFaction observer : VillageFactionManager.getAllFactions())
        {
            if (observer == null || observer.id == null) continue;
            for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(observer))
            {
                // A centre failing m_143340_ is skipped whole, so neither soldiers nor contractors
                // are looked for around it.
                if (center == null || !level.m_143340_(center)) continue;
                AABB box = new AABB(center).m_82400_(radius);
                // The cast keeps the square in double: an int radius of 50000 would square to
                // 2,500,000,000, past the int range, while here it stays exact.
                double r2 = (double) radius * radius;

                // The box only narrows the query; the predicate keeps live recruits whose squared
                // distance to the centre is at most r2, which leaves out the box corners.
                for (AbstractRecruitEntity soldier : level.m_6443_(AbstractRecruitEntity.class, box,
                        e -> e.m_6084_() && e.m_20183_().m_123331_(center) <= r2))
                {
                    String theirs = FactionTargeting.factionOf(soldier);
                    if (theirs == null || !FactionTargeting.atWar(observer.id, theirs)) continue;
                    suspectNearest(level, observer, theirs, soldier.m_20183_());
                }

                // With contractor detection off only the player part is skipped; soldiers were
                // still checked above.
                if (!contractors) continue;
                for (ServerPlayer player : level.m_6907_())
                {
                    if (player.m_5647_() != null || player.m_20183_().m_123331_(center) > r2) continue;
                    List<Contract> held = ContractData.ACTIVE.get(player.m_20148_());
                    if (held == null) continue;
                    for (Contract c : held)
                    {
                        // Contracts with no faction, and those issued by the observer itself, mark
                        // nothing.
                        if (c == null || c.factionId == null || c.factionId.equals(observer.id)) continue;
                        // The issuing village is looked up again from the stored key; if that
                        // faction no longer has such a centre, nothing is suspected.
                        BlockPos issuer = centerOf(c.factionId, c.centerKey);
                        if (issuer != null) IntelData.suspect(level, observer.id, c.factionId, c.centerKey, issuer);
                    }
                }
            }
        }
    }

    /** The target faction's village nearest {@code near} becomes suspected by the observer. */
    private static void suspectNearest(ServerLevel level, VillageFaction observer, String targetId, BlockPos near)
    {
        VillageFaction target = VillageFactionManager.getFaction(targetId);
        if (target == null) return;
        // The village marked is the target's centre nearest the soldier, not the observer's
        // centre.
        BlockPos c = VillageFactionManager.getNearestCenterOfFaction(level, target, near);
        if (c == null) return;
        IntelData.suspect(level, observer.id, targetId, VillageFaction.centerKey(c), c);
    }

    /**
     * Linear search through the faction's centres for one whose centerKey equals the key; null
     * when the faction is unknown or none matches.
     */
    private static BlockPos centerOf(String factionId, long centerKey)
    {
        VillageFaction f = VillageFactionManager.getFaction(factionId);
        if (f == null) return null;
        for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f))
        {
            if (c != null && VillageFaction.centerKey(c) == centerKey) return c;
        }
        return null;
    }
}
