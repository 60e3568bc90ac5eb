/*
 * Estimates the force defending a faction's position by counting soldiers from three sources.
 * These are the faction's village NPC group near the center, loaded recruits of that faction in a
 * box around the center, and players in that box whose team matches the faction. A shared set of
 * UUIDs stops a recruit counted through the group from being counted again in the box scan.
 * Strength sums per-unit CombatStrength values, and average armor covers only units whose armor
 * was read.
 */
package com.example.villagerecruits.intel;

import com.example.villagerecruits.assessment.CombatStrength;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public final class GarrisonIntel
{
    private GarrisonIntel() {}

    /**
     * Totals produced by survey; all zeros when level, faction id or center is null.
     */
    public record Report(int soldiers, double strength, double avgArmor, int firearms, int players) {}

    public static Report survey(ServerLevel level, String factionId, BlockPos center, double radius)
    {
        if (level == null || factionId == null || center == null) return new Report(0, 0, 0, 0, 0);

        Set<UUID> seen = new HashSet<>();
        int soldiers = 0;
        double strength = 0;
        double armorTotal = 0;
        int armed = 0;
        int firearms = 0;
        int players = 0;

        VillageNPCGroupManager.NPCGroup group =
                VillageNPCGroupManager.findVillageGroupNear(level, factionId, center, radius);
        if (group != null)
        {
            for (UUID id : group.members)
            {
                // Duplicate ids in the member list are counted once.
                if (!seen.add(id)) continue;
                soldiers++;

                Entity e = level.m_8791_(id);
                // Group members count as soldiers even when they do not resolve to a recruit
                // passing this check. Such members add the fixed unloaded() strength but no armor,
                // so they stay out of the armor average.
                if (e instanceof AbstractRecruitEntity r && !r.m_21224_())
                {
                    // The group's leader is scored with the leader flag set.
                    strength += CombatStrength.of(r, id.equals(group.leader));
                    armorTotal += r.m_21230_();
                    armed++;
                    if (CombatStrength.hasFirearm(r)) firearms++;
                }
                else
                {
                    strength += CombatStrength.unloaded();
                }
            }
        }

        AABB box = new AABB(center).m_82400_(radius);
        for (AbstractRecruitEntity r : level.m_6443_(AbstractRecruitEntity.class, box,
                e -> e.m_6084_() && !e.m_213877_() && !(e instanceof AbstractWorkerEntity)))
        {
            if (!factionId.equals(FactionTargeting.factionOf(r))) continue;
            // Recruits belonging to a scout party are not counted in the garrison.
            if (ScoutMissionManager.isScoutParty(r)) continue;
            // Recruits already counted through the group are skipped here.
            if (!seen.add(r.m_20148_())) continue;

            soldiers++;
            strength += CombatStrength.of(r, false);
            armorTotal += r.m_21230_();
            armed++;
            if (CombatStrength.hasFirearm(r)) firearms++;
        }

        for (ServerPlayer player : level.m_6443_(ServerPlayer.class, box, p -> !p.m_5833_()))
        {
            String team = player.m_5647_() == null ? null : player.m_5647_().m_5758_();
            if (!factionId.equals(team)) continue;

            soldiers++;
            players++;
            strength += CombatStrength.assemble(player.m_21230_(), player.m_21233_(),
                    false, false, player.m_21205_());
            armorTotal += player.m_21230_();
            armed++;
        }

        // Example: two loaded recruits with armor 10 and 4 plus one unloaded member give avgArmor
        // 7, not 14/3.
        double avgArmor = armed > 0 ? armorTotal / armed : 0;
        return new Report(soldiers, strength, avgArmor, firearms, players);
    }
}
