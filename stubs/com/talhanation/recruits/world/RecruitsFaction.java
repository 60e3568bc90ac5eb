// Stand-in for the Recruits mod's com.talhanation.recruits.world.RecruitsFaction: one faction (team) with its id,
// display name, leader, banner, colours, members and the recruits counted to it; written from its callers here.
package com.talhanation.recruits.world;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

public class RecruitsFaction {
    private final String stringID;
    private String teamDisplayName;
    private UUID teamLeaderUUID;
    private String teamLeaderName;
    private CompoundTag banner;
    private byte unitColor;
    private int teamColor;
    private final List<RecruitsPlayerInfo> members = new ArrayList<>();
    /** UUIDs of the recruits that belong to this faction. */
    public final List<UUID> recruits = new ArrayList<>();

    public RecruitsFaction(String stringID, String teamDisplayName, UUID teamLeaderUUID, String teamLeaderName,
                           CompoundTag banner, byte unitColor, int teamColor) {
        this.stringID = stringID;
        this.teamDisplayName = teamDisplayName;
        this.teamLeaderUUID = teamLeaderUUID;
        this.teamLeaderName = teamLeaderName;
        this.banner = banner;
        this.unitColor = unitColor;
        this.teamColor = teamColor;
    }

    public String getStringID() { return stringID; }
    public String getTeamDisplayName() { return teamDisplayName; }
    public void setTeamDisplayName(String name) { this.teamDisplayName = name; }
    public UUID getTeamLeaderUUID() { return teamLeaderUUID; }
    public void setTeamLeaderUUID(UUID id) { this.teamLeaderUUID = id; }
    public String getTeamLeaderName() { return teamLeaderName; }
    public void setTeamLeaderName(String name) { this.teamLeaderName = name; }
    public CompoundTag getBanner() { return banner; }
    public void setBanner(CompoundTag banner) { this.banner = banner; }
    public byte getUnitColor() { return unitColor; }
    public void setUnitColor(byte c) { this.unitColor = c; }
    public int getTeamColor() { return teamColor; }
    public void setTeamColor(int c) { this.teamColor = c; }
    public List<RecruitsPlayerInfo> getMembers() { return members; }

    public void addMember(RecruitsPlayerInfo info) {
        if (info == null) return;
        members.removeIf(m -> m.getUUID() != null && m.getUUID().equals(info.getUUID()));
        members.add(info);
    }

    public void removeMember(UUID id) {
        members.removeIf(m -> m.getUUID() != null && m.getUUID().equals(id));
    }

    private int npcs;

    public int getNPCs() { return npcs; }
    public void addNPCs(int amount) { npcs = Math.max(0, npcs + amount); }

    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("ID", stringID);
        if (teamDisplayName != null) tag.m_128359_("DisplayName", teamDisplayName);
        if (teamLeaderUUID != null) tag.m_128362_("LeaderUUID", teamLeaderUUID);
        if (teamLeaderName != null) tag.m_128359_("LeaderName", teamLeaderName);
        if (banner != null) tag.m_128365_("Banner", banner);
        tag.m_128405_("UnitColor", unitColor);
        tag.m_128405_("TeamColor", teamColor);
        tag.m_128405_("NPCs", npcs);
        ListTag m = new ListTag();
        for (RecruitsPlayerInfo info : members) {
            CompoundTag t = info.toNBT();
            t.m_128473_("Faction");
            m.add(t);
        }
        tag.m_128365_("Members", m);
        ListTag r = new ListTag();
        for (UUID id : recruits) r.add(StringTag.m_129297_(id.toString()));
        tag.m_128365_("Recruits", r);
        return tag;
    }

    public static RecruitsFaction fromNBT(CompoundTag tag) {
        RecruitsFaction f = new RecruitsFaction(tag.m_128461_("ID"),
                tag.m_128441_("DisplayName") ? tag.m_128461_("DisplayName") : null,
                tag.m_128403_("LeaderUUID") ? tag.m_128342_("LeaderUUID") : null,
                tag.m_128441_("LeaderName") ? tag.m_128461_("LeaderName") : null,
                tag.m_128441_("Banner") ? tag.m_128469_("Banner") : null,
                (byte) tag.m_128451_("UnitColor"), tag.m_128451_("TeamColor"));
        f.npcs = tag.m_128451_("NPCs");
        ListTag m = tag.m_128437_("Members", 10);
        for (int i = 0; i < m.size(); i++) {
            RecruitsPlayerInfo info = RecruitsPlayerInfo.fromNBT(m.m_128728_(i), null);
            info.setFaction(f);
            f.members.add(info);
        }
        ListTag r = tag.m_128437_("Recruits", 8);
        for (int i = 0; i < r.size(); i++) f.recruits.add(UUID.fromString(r.m_128778_(i)));
        return f;
    }
}
