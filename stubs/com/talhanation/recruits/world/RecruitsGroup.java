// Stand-in for the Recruits mod's com.talhanation.recruits.world.RecruitsGroup: a player's named group of recruits
// (its members' UUIDs, its follow state, whether it is disabled, and a pending disband); written from its callers.
package com.talhanation.recruits.world;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

public class RecruitsGroup {
    /** What a group disband keeps until it is carried out. */
    public static class DisbandContext {
        public boolean disband;
        public boolean keepTeam;
        public boolean keepGroup;

        public DisbandContext(boolean disband, boolean keepTeam, boolean keepGroup) {
            this.disband = disband;
            this.keepTeam = keepTeam;
            this.keepGroup = keepGroup;
        }
    }

    private UUID uuid;
    private String name;
    private UUID playerUUID;
    private String playerName;
    private boolean disabled;
    public int followState;
    public final List<UUID> members = new ArrayList<>();
    public DisbandContext disbandContext;

    public RecruitsGroup(String name, UUID playerUUID, String playerName) {
        this(UUID.randomUUID(), name, playerUUID, playerName);
    }

    public RecruitsGroup(UUID uuid, String name, UUID playerUUID, String playerName) {
        this.uuid = uuid;
        this.name = name;
        this.playerUUID = playerUUID;
        this.playerName = playerName;
    }

    public UUID getUUID() { return uuid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public UUID getPlayerUUID() { return playerUUID; }
    public void setPlayerUUID(UUID id) { this.playerUUID = id; }
    public String getPlayerName() { return playerName; }
    public int getSize() { return members.size(); }
    public boolean isDisabled() { return disabled; }
    public void setDisabled(boolean disabled) { this.disabled = disabled; }
    public void setDisbandContext(DisbandContext context) { this.disbandContext = context; }

    public void addMember(UUID id) { if (id != null && !members.contains(id)) members.add(id); }
    public void removeMember(UUID id) { members.remove(id); }

    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("UUID", uuid);
        if (name != null) tag.m_128359_("Name", name);
        if (playerUUID != null) tag.m_128362_("Player", playerUUID);
        if (playerName != null) tag.m_128359_("PlayerName", playerName);
        tag.m_128379_("Disabled", disabled);
        tag.m_128405_("FollowState", followState);
        ListTag list = new ListTag();
        for (UUID id : members) list.add(StringTag.m_129297_(id.toString()));
        tag.m_128365_("Members", list);
        return tag;
    }

    public static RecruitsGroup fromNBT(CompoundTag tag) {
        RecruitsGroup g = new RecruitsGroup(tag.m_128342_("UUID"), tag.m_128461_("Name"),
                tag.m_128403_("Player") ? tag.m_128342_("Player") : null,
                tag.m_128441_("PlayerName") ? tag.m_128461_("PlayerName") : null);
        g.disabled = tag.m_128471_("Disabled");
        g.followState = tag.m_128451_("FollowState");
        ListTag list = tag.m_128437_("Members", 8);
        for (int i = 0; i < list.size(); i++) g.members.add(UUID.fromString(list.m_128778_(i)));
        return g;
    }
}
