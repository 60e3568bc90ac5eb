package com.example.villagerecruits.events;

import com.example.villagerecruits.npcgroups.EliteRecruitManager;
import com.example.villagerecruits.npcgroups.LeaderEnhancementManager;
import com.example.villagerecruits.npcgroups.RecruitTravelBoost;
import com.example.villagerecruits.npcgroups.RecruitWaterSpeed;
import com.example.villagerecruits.npcgroups.TroopBoatTravel;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.npcgroups.VillageRecruitGroupQueue;
import com.example.villagerecruits.npcgroups.VillageRecruitGroupSanity;
import com.example.villagerecruits.technology.CombatMedics;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Per-tick recruit group processing and per-recruit mechanics in every dimension.
 */
@Mod.EventBusSubscriber
public class VillageEvents {

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.side.isClient()) return;
        if (event.phase != TickEvent.Phase.END) return; // only END phase

        final MinecraftServer server = event.getServer();
        if (server == null) return;

        for (ServerLevel dimLevel : server.m_129785_()) {
            if (dimLevel == null) continue;

            VillageRecruitGroupQueue.process(dimLevel);
            // Recruit-group sanity checks run every tick, independent of the entity scan below.
            VillageRecruitGroupSanity.processSanityTick(dimLevel);

            // All entity work comes from one full-dimension scan instead of overlapping AABB scans
            // per mechanic. Snapshots keep removals/teleports from mutating the active iteration.
            List<AbstractRecruitEntity> recruits = new ArrayList<>();
            List<Boat> troopBoats = new ArrayList<>();
            for (Entity entity : dimLevel.m_142646_().m_142273_()) {
                if (entity instanceof AbstractRecruitEntity recruit) recruits.add(recruit);
                else if (entity instanceof Boat boat && TroopBoatTravel.isTroopBoat(boat)) {
                    troopBoats.add(boat);
                }
            }

            for (AbstractRecruitEntity recruit : recruits) {
                // Boat travel applies to every recruit, soldier or not.
                TroopBoatTravel.tickRecruit(dimLevel, recruit);
                // Non-soldier recruits skip the combat mechanics below.
                if (VillageNPCGroupManager.isNonSoldierRecruit(recruit)) continue;

                // Existing per-troop mechanics
                LeaderEnhancementManager.tickInvestiture(dimLevel, recruit);
                LeaderEnhancementManager.tickLeaderBuffs(dimLevel, recruit);
                LeaderEnhancementManager.tickLeaderAbilities(dimLevel, recruit);
                EliteRecruitManager.tickEliteAbilities(dimLevel, recruit);
                CombatMedics.tick(dimLevel, recruit);
                RecruitTravelBoost.tick(dimLevel, recruit);
                RecruitWaterSpeed.tick(dimLevel, recruit);
            }

            TroopBoatTravel.cleanupEmptyBoats(troopBoats);
        }
    }
}
