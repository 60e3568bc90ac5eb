// Stand-in for the Recruits mod's com.talhanation.recruits.world.RecruitsPlayerInfo: a player's uuid and name,
// with the faction they belong to, written from its callers in this project.
package com.talhanation.recruits.world;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public class RecruitsPlayerInfo {
    private UUID uuid;
    private String name;
    private RecruitsFaction faction;

    public RecruitsPlayerInfo(UUID uuid, String name) {
        this(uuid, name, null);
    }

    public RecruitsPlayerInfo(UUID uuid, String name, RecruitsFaction faction) {
        this.uuid = uuid;
        this.name = name;
        this.faction = faction;
    }

    public UUID getUUID() { return uuid; }
    public String getName() { return name; }
    public RecruitsFaction getFaction() { return faction; }
    public void setFaction(RecruitsFaction faction) { this.faction = faction; }

    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        if (uuid != null) tag.m_128362_("UUID", uuid);
        if (name != null) tag.m_128359_("Name", name);
        if (faction != null) tag.m_128359_("Faction", faction.getStringID());
        return tag;
    }

    /** Reads the uuid and name; the faction is looked up by its id in the given manager when there is one. */
    public static RecruitsPlayerInfo fromNBT(CompoundTag tag, RecruitsFactionManager factions) {
        UUID id = tag.m_128403_("UUID") ? tag.m_128342_("UUID") : null;
        RecruitsFaction f = null;
        if (factions != null && tag.m_128441_("Faction")) f = factions.getFactionByStringID(tag.m_128461_("Faction"));
        return new RecruitsPlayerInfo(id, tag.m_128461_("Name"), f);
    }
}
