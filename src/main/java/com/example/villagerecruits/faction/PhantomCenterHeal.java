package com.example.villagerecruits.faction;

import com.example.villagerecruits.claim.VillageClaimConquestHandler;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.CommanderSaveData;
import com.example.villagerecruits.data.VillageCenterOwnershipData;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.talhanation.recruits.ClaimEvents;
import com.talhanation.recruits.world.RecruitsClaim;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Drops remembered village centers that no longer have any physical presence in the world.
 *
 * <p>Only non-AI factions are checked. A center is a phantom when its chunk is loaded and
 * neither a signature tower nor a recruit table is found there. Phantom centers are removed
 * from the faction's registration and their derived data (NPC group, builders, city plan,
 * merchants, commander and ownership entries) is cleaned up. Player-drawn claims are left
 * untouched; only addon-created claims whose village is gone are removed.
 */
public final class PhantomCenterHeal {

    /** Minimum ticks between two runs (60 s). */
    public static final int INTERVAL_TICKS = 20 * 60;

    private PhantomCenterHeal() {}

    private static long lastRun = 0L;

    public static void tick(ServerLevel level) {
        if (level == null) {
            return;
        }
        if (!VRConfig.COMMON.PHANTOM_CENTER_HEAL.get()) {
            return;
        }
        long now = level.m_46467_();
        // a game time behind the last run (e.g. another world) runs at once
        if (now - lastRun < INTERVAL_TICKS && now >= lastRun) {
            return;
        }
        lastRun = now;

        // Cleanup of derived data is collected here and run outside FACTION_LOCK.
        List<Runnable> centerCleanups = new ArrayList<>();
        boolean dirty = false;
        synchronized (VillageFactionManager.FACTION_LOCK) {
            for (VillageFaction f : VillageFactionManager.getAllFactions()) {
                if (f == null || f.id == null || VillageFactionManager.isAiVillageFaction(f.id)) {
                    continue;
                }
                Iterator<BlockPos> it = f.additionalCenters.iterator();
                while (it.hasNext()) {
                    BlockPos c = it.next();
                    if (!isPhantom(level, c)) {
                        continue;
                    }
                    it.remove();
                    dirty = true;
                    report(f.id, c);
                    centerCleanups.add(() -> cleanupDerivedCenter(level, f.id, c));
                }
                BlockPos capital = f.center;
                if (isPhantom(level, capital)) {
                    // the first additional center, if any, becomes the new capital
                    BlockPos replacement = f.additionalCenters.isEmpty() ? null : f.additionalCenters.get(0);
                    f.center = replacement;
                    if (replacement != null) {
                        f.additionalCenters.remove(0);
                    }
                    dirty = true;
                    report(f.id, capital);
                    centerCleanups.add(() -> cleanupDerivedCenter(level, f.id, capital));
                }
                if (f.center == null && f.additionalCenters.isEmpty()) {
                    f.centerLocked = false;
                    f.roadsGenerated = false;
                    f.rootBed = null;
                }
            }
        }
        for (Runnable r : centerCleanups) {
            try {
                r.run();
            } catch (Throwable ignored) {
            }
        }
        if (dirty) {
            VillageFactionSaveData.get(level).m_77762_();
            VillageClaimIntegration.invalidateClaimVillageCache();
        }
        cleanupOrphanAddonClaims(level);
    }

    /** Removes addon-created claims whose village has been dismantled. */
    private static void cleanupOrphanAddonClaims(ServerLevel level) {
        if (ClaimEvents.recruitsClaimManager == null) {
            return;
        }
        for (RecruitsClaim claim : new ArrayList<>(ClaimEvents.recruitsClaimManager.getAllClaims())) {
            if (!VillageClaimIntegration.isAddonCreatedClaim(claim) || claim.getCenter() == null) {
                continue;
            }
            ChunkPos chunk = claim.getCenter();
            BlockPos center = new BlockPos(chunk.m_45604_() + 8, 64, chunk.m_45605_() + 8);
            if (!VillageCenterEvidence.readable(level, center)
                    || VillageClaimConquestHandler.isVillageClaim(level, claim.getOwnerFactionStringID(), center)
                    || VillageCenterEvidence.hasPhysicalAnchor(level, center)) {
                continue;
            }
            System.out.println("[VR HEAL] Removing orphan addon-created village claim " + claim.getName() + " at "
                    + center + ": its village was already dismantled.");
            VillageClaimIntegration.removeClaim(level, claim);
        }
    }

    private static boolean isPhantom(ServerLevel level, BlockPos center) {
        if (center == null) {
            return false;
        }
        // an unloaded chunk proves nothing
        if (!VillageCenterEvidence.readable(level, center)) {
            return false;
        }
        return !VillageCenterEvidence.hasPhysicalAnchor(level, center);
    }

    private static void cleanupDerivedCenter(ServerLevel level, String factionId, BlockPos center) {
        VillageNPCGroupManager.removeGroup(level, factionId, center);
        VillageBuilderManager.removeCenter(level, center);
        CityPlanManager.remove(level, center);
        VillageMerchantManager.removeCenter(level, center, factionId);
        CommanderSaveData.removeCenter(level, VillageFaction.centerKey(center));
        VillageCenterOwnershipData ownership = VillageCenterOwnershipData.get(level);
        ownership.centerOwners.entrySet()
                .removeIf(e -> VillageFaction.centerKey(e.getKey()) == VillageFaction.centerKey(center));
        ownership.m_77762_();
    }

    private static void report(String factionId, BlockPos center) {
        System.out.println("[VR HEAL] Dropping phantom village center " + center + " of faction " + factionId
                + ": no city plan, no tower and no recruit table there. Any player-drawn claim is left untouched.");
    }

    public static void reset() {
        lastRun = 0L;
    }
}
