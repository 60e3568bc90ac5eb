// Stand-in for the Recruits mod's groups manager (the type of RecruitEvents.recruitsGroupsManager): answers for the
// groups of each player and adds/removes members, keeping them in RecruitsGroupsSaveData, and sends a player his
// groups (to the in-process client's ClientManager, as copies); written from its callers.
package com.talhanation.recruits.world;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.talhanation.recruits.client.ClientManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

public class RecruitsGroupsManager {
    private final List<RecruitsGroup> groups = new ArrayList<>();
    private RecruitsGroupsSaveData data;

    public void load(ServerLevel level) {
        data = RecruitsGroupsSaveData.get(level);
        groups.clear();
        groups.addAll(data.getAllGroups());
    }

    public void save(ServerLevel level) {
        RecruitsGroupsSaveData d = data != null ? data : RecruitsGroupsSaveData.get(level);
        d.setAllGroups(groups);
    }

    public List<RecruitsGroup> getAllGroups() { return groups; }

    public RecruitsGroup getGroup(UUID id) {
        for (RecruitsGroup g : groups) if (g.getUUID().equals(id)) return g;
        return null;
    }

    public List<RecruitsGroup> getPlayerGroups(Player player) {
        List<RecruitsGroup> out = new ArrayList<>();
        if (player == null) return out;
        UUID id = player.m_20148_();
        for (RecruitsGroup g : groups) if (id.equals(g.getPlayerUUID())) out.add(g);
        return out;
    }

    /** The player's groups sent to his client, each copied as its tag travels. */
    public void broadcastGroupsToPlayer(Player player) {
        List<RecruitsGroup> copies = new ArrayList<>();
        for (RecruitsGroup g : getPlayerGroups(player)) copies.add(RecruitsGroup.fromNBT(g.toNBT()));
        ClientManager.groups = copies;
    }

    public void addOrUpdateGroup(RecruitsGroup group) {
        groups.removeIf(g -> g.getUUID().equals(group.getUUID()));
        groups.add(group);
    }

    public void removeGroup(UUID id) { groups.removeIf(g -> g.getUUID().equals(id)); }

    public void addMember(UUID groupId, UUID member, ServerLevel level) {
        RecruitsGroup g = getGroup(groupId);
        if (g == null) return;
        g.addMember(member);
        save(level);
    }

    public void removeMember(UUID groupId, UUID member, ServerLevel level) {
        RecruitsGroup g = getGroup(groupId);
        if (g == null) return;
        g.removeMember(member);
        save(level);
    }
}
