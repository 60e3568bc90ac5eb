/*
 * On a recruit's death on the server, removes its UUID from every village NPC group, from the
 * roster of the faction named in its persistent data, and from commander records. It runs at the
 * lowest listener priority. Each step marks its save data dirty only when it changed something. A
 * runtime exception ends the remaining steps without any report.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.data.CommanderSaveData;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.data.VillageGroupSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Removes a dead recruit from village NPC groups, its faction roster and commander records.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class RecruitDeathRosterCleanup {

    private RecruitDeathRosterCleanup() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRecruitDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return;

        final UUID id = recruit.m_20148_();
        // A recruit without this key yields an empty string, which strikeFromRoster skips.
        final String factionId = recruit.getPersistentData().m_128461_("VillageFactionID");

        // Steps run in this order, so an exception in one skips the ones after it.
        try {
            strikeFromGroups(level, id);
            strikeFromRoster(level, factionId, id);
            strikeFromCommanders(level, id);
        } catch (RuntimeException ignored) {
            // Cleanup is best-effort; it must never escape onto the death event.
        }
    }

    /**
     * Removes the id from members of every group; a group it led loses its leader, and
     * ensureLeader is then called on that group. The group save data is marked dirty once at the
     * end if any group changed.
     */
    private static void strikeFromGroups(ServerLevel level, UUID id) {
        boolean changed = false;
        for (VillageNPCGroupManager.NPCGroup group : VillageNPCGroupManager.getAllGroups(level).values()) {
            if (group == null) continue;
            if (group.members.remove(id)) changed = true;
            if (id.equals(group.leader)) {
                group.leader = null;
                changed = true;
                VillageNPCGroupManager.ensureLeader(level, group);
            }
        }
        if (changed) VillageGroupSaveData.get(level).m_77762_();
    }

    private static void strikeFromRoster(ServerLevel level, String factionId, UUID id) {
        if (factionId == null || factionId.isEmpty()) return;
        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        // Only mark the save data dirty when the recruit was actually listed.
        if (faction == null || !faction.recruits.contains(id)) return;
        faction.removeRecruit(id);
        VillageFactionSaveData.get(level).m_77762_();
    }

    // Clears the dead recruit from any commander slot and records when the slot became vacant.
    private static void strikeFromCommanders(ServerLevel level, UUID id) {
        boolean changed = false;
        for (List<CommanderSaveData.Rec> recs : CommanderSaveData.BY_CENTER.values()) {
            if (recs == null) continue;
            for (CommanderSaveData.Rec rec : recs) {
                // Every matching record in every center's list is cleared, not just the first.
                if (rec == null || !id.equals(rec.uuid)) continue;
                rec.uuid = null;
                rec.lastPos = 0L;
                rec.unloadedSince = 0L;
                // Position and unload time are reset along with the uuid.
                rec.deadSince = level.m_46467_();
                changed = true;
            }
        }
        if (changed) CommanderSaveData.markDirty(level);
    }
}
