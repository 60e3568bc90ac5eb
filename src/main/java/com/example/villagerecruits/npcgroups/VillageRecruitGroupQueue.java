package com.example.villagerecruits.npcgroups;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Coda di manutenzione dei gruppi-villaggio, per dimensione. Ogni tick lavora pochi gruppi: ne
 * assicura il leader e consegna ai membri caricati i goal del loro ruolo. Quando la coda si
 * svuota viene ricostruita dai gruppi salvati, e a ogni giro completo i gruppi doppi dello
 * stesso villaggio vengono fusi ({@link VillageNPCGroupManager#mergeDuplicateVillageGroups}).
 */
public final class VillageRecruitGroupQueue {

    /** Gruppi lavorati per tick e per dimensione. */
    private static final int GROUPS_PER_TICK = 4;

    private static final Map<ResourceKey<Level>, Deque<String>> QUEUES = new HashMap<>();

    private VillageRecruitGroupQueue() {}

    public static void process(ServerLevel level) {
        Deque<String> queue = QUEUES.computeIfAbsent(level.m_46472_(), k -> new ArrayDeque<>());
        Map<String, VillageNPCGroupManager.NPCGroup> groups = VillageNPCGroupManager.getAllGroups(level);
        if (queue.isEmpty()) {
            if (groups.isEmpty()) return;
            // Nuovo giro: prima si fondono i doppioni, poi si rimettono in coda tutti i gruppi.
            VillageNPCGroupManager.mergeDuplicateVillageGroups(level);
            queue.addAll(groups.keySet());
            return;
        }
        for (int i = 0; i < GROUPS_PER_TICK && !queue.isEmpty(); i++) {
            VillageNPCGroupManager.NPCGroup g = groups.get(queue.poll());
            if (g == null || g.isAttackGroup) continue;
            VillageNPCGroupManager.ensureLeader(level, g);
            String factionID = factionOf(g);
            if (factionID == null) continue;
            for (UUID id : g.members.toArray(new UUID[0])) {
                Entity e = level.m_8791_(id);
                if (e instanceof AbstractRecruitEntity r && r.m_6084_()) {
                    VillageNPCGroupManager.ensureGoals(level, r, factionID);
                }
            }
        }
    }

    /** La fazione di un gruppo-villaggio, dal suo id {@code <fazione>_center_x_y_z}. */
    private static String factionOf(VillageNPCGroupManager.NPCGroup g) {
        if (g.groupID == null) return null;
        int at = g.groupID.lastIndexOf("_center_");
        return at > 0 ? g.groupID.substring(0, at) : null;
    }

    public static void reset() {
        QUEUES.clear();
    }
}
