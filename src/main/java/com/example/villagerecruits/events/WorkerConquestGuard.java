/*
 * Village workers are told apart from others by their fake owner UUID. That one check drives three
 * Forge handlers. Hire and dismiss events for such workers are cancelled. When one joins a server
 * level, it is moved to the team named by the nearest recorded village center within 80 blocks,
 * and the team name is saved on the worker.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.data.VillageCenterOwnershipData;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.RecruitEvent;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps village workers from being hired or dismissed, and puts them into the team owning the
 * nearest village center when they are loaded.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class WorkerConquestGuard {
    private WorkerConquestGuard() {}

    /**
     * A worker counts only if it is an AbstractWorkerEntity and its owner UUID equals
     * VillageFactionManager.FAKE_OWNER.
     */
    private static boolean isVillageWorker(AbstractRecruitEntity r) {
        return r instanceof AbstractWorkerEntity
                && VillageFactionManager.FAKE_OWNER.equals(r.getOwnerUUID());
    }

    @SubscribeEvent
    public static void onHired(RecruitEvent.Hired event) {
        if (isVillageWorker(event.getRecruit())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onDismissed(RecruitEvent.Dismissed event) {
        if (isVillageWorker(event.getRecruit())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onWorkerLoaded(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof AbstractWorkerEntity worker)) return;
        if (!isVillageWorker(worker)) return;

        BlockPos nearest = null;
        String owner = null;
        // The search starts at 80*80 = 6400, so only centers whose m_123331_ value is at most 6400
        // are considered. Because the test uses <=, a tie goes to the entry seen later.
        double best = 80.0 * 80.0;
        for (Map.Entry<BlockPos, String> e
                : VillageCenterOwnershipData.get(level).getAll().entrySet()) {
            double d = e.getKey().m_123331_(worker.m_20183_());
            if (d <= best) {
                best = d;
                nearest = e.getKey();
                owner = e.getValue();
            }
        }
        if (nearest == null || owner == null) return;

        Team current = worker.m_5647_();
        // Nothing is done if the worker's team name already equals the owner string.
        if (current != null && owner.equals(current.m_5758_())) return;

        PlayerTeam ownerTeam = level.m_6188_().m_83489_(owner);
        // If no scoreboard team has the owner's name, the worker stays in its current team.
        if (ownerTeam == null) return;

        FactionEvents.addRecruitToTeam(worker, ownerTeam, level);
        // The owner team name is stored under VillageFactionID in the worker's persistent data.
        worker.getPersistentData().m_128359_("VillageFactionID", owner);
    }
}
