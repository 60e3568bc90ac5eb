/*
 * Stores one dimension's NPC groups as saved data. get returns the level's instance, load turns
 * the Groups list back into NPCGroup objects keyed by their ID, and m_7176_ writes every non-null
 * group that has an id. Optional fields (leader, target finder, patrol centre and both faction
 * ids) are written only when set and read only when present, so unset values stay null across a
 * reload.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.npcgroups.VillageNPCGroupManager.NPCGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The NPC groups of one dimension (village garrisons and attack groups), keyed by group id:
 * leader, members, patrol centre and, for attack groups, the two factions. Targets and combat
 * timers are runtime-only and start empty after a load.
 */
public class VillageGroupSaveData extends SavedData {
    private static final String DATA_NAME = "villagerecruits_npc_groups";

    /**
     * Callers edit this map directly. The save writes each group's own groupID rather than its map
     * key, so after a reload each key equals that group's groupID.
     */
    public final Map<String, NPCGroup> groups = new HashMap<>();

    public static VillageGroupSaveData get(ServerLevel level) {
        return level.m_8895_().m_164861_(VillageGroupSaveData::load,
                VillageGroupSaveData::new, DATA_NAME);
    }

    public static VillageGroupSaveData load(CompoundTag tag) {
        VillageGroupSaveData data = new VillageGroupSaveData();
        ListTag list = tag.m_128437_("Groups", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            String id = t.m_128461_("ID");
            // An entry whose ID is missing or empty is skipped and never enters groups.
            if (id.isEmpty()) continue;
            NPCGroup g = new NPCGroup();
            g.groupID = id;
            if (t.m_128403_("Leader")) g.leader = t.m_128342_("Leader");
            if (t.m_128403_("TargetFinder")) g.targetFinder = t.m_128342_("TargetFinder");
            ListTag members = t.m_128437_("Members", 10);
            for (int m = 0; m < members.size(); m++) {
                CompoundTag mt = members.m_128728_(m);
                // Each member is its own compound holding one UUID under Id; an entry without one
                // is skipped.
                if (mt.m_128403_("Id")) g.members.add(mt.m_128342_("Id"));
            }
            // The patrol centre is stored as BlockPos's packed long and is unpacked the same way.
            if (t.m_128441_("Patrol")) g.patrolCenter = BlockPos.m_122022_(t.m_128454_("Patrol"));
            g.isAttackGroup = t.m_128471_("Attack");
            if (t.m_128441_("AttackerFaction")) g.attackerFactionID = t.m_128461_("AttackerFaction");
            if (t.m_128441_("DefenderFaction")) g.defenderFactionID = t.m_128461_("DefenderFaction");
            data.groups.put(id, g);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (NPCGroup g : groups.values()) {
            // Null groups and groups with no id are left out of the save, so they are gone after a
            // reload.
            if (g == null || g.groupID == null) continue;
            CompoundTag t = new CompoundTag();
            t.m_128359_("ID", g.groupID);
            if (g.leader != null) t.m_128362_("Leader", g.leader);
            if (g.targetFinder != null) t.m_128362_("TargetFinder", g.targetFinder);
            ListTag members = new ListTag();
            for (UUID id : g.members) {
                CompoundTag mt = new CompoundTag();
                mt.m_128362_("Id", id);
                members.add(mt);
            }
            t.m_128365_("Members", members);
            if (g.patrolCenter != null) t.m_128356_("Patrol", g.patrolCenter.m_121878_());
            t.m_128379_("Attack", g.isAttackGroup);
            if (g.attackerFactionID != null) t.m_128359_("AttackerFaction", g.attackerFactionID);
            if (g.defenderFactionID != null) t.m_128359_("DefenderFaction", g.defenderFactionID);
            list.add(t);
        }
        tag.m_128365_("Groups", list);
        return tag;
    }
}
