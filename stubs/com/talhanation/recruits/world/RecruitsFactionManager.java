// Stand-in for the Recruits mod's com.talhanation.recruits.world.RecruitsFactionManager: keeps the factions by
// their string id in memory and saves them in the overworld's data storage; written from its callers here.
package com.talhanation.recruits.world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class RecruitsFactionManager {
    private final Map<String, RecruitsFaction> factions = new LinkedHashMap<>();

    public RecruitsFaction getFactionByStringID(String id) {
        return id == null ? null : factions.get(id);
    }

    public List<RecruitsFaction> getFactions() { return new ArrayList<>(factions.values()); }

    public void addTeam(String id, String displayName, UUID leaderUUID, String leaderName, CompoundTag banner,
                        byte unitColor, ChatFormatting teamColor) {
        Integer rgb = teamColor == null ? null : teamColor.m_126665_();
        RecruitsFaction f = new RecruitsFaction(id, displayName, leaderUUID, leaderName, banner, unitColor,
                rgb == null ? 0xFFFFFF : rgb);
        factions.put(id, f);
    }

    public void addFaction(RecruitsFaction faction) {
        if (faction != null) factions.put(faction.getStringID(), faction);
    }

    public void removeTeam(String id) { factions.remove(id); }

    public void load(ServerLevel level) {
        factions.clear();
        for (RecruitsFaction f : Data.get(level).factions) factions.put(f.getStringID(), f);
    }

    public void save(ServerLevel level) {
        Data data = Data.get(level);
        data.factions.clear();
        data.factions.addAll(factions.values());
        data.m_77762_();
    }

    /** The saved form of the factions. */
    public static class Data extends SavedData {
        final List<RecruitsFaction> factions = new ArrayList<>();

        static Data get(ServerLevel level) {
            ServerLevel overworld = level.m_7654_() != null && level.m_7654_().m_129783_() != null
                    ? level.m_7654_().m_129783_() : level;
            return overworld.m_8895_().m_164861_(Data::load, Data::new, "recruits_factions");
        }

        static Data load(CompoundTag tag) {
            Data d = new Data();
            ListTag list = tag.m_128437_("Factions", 10);
            for (int i = 0; i < list.size(); i++) d.factions.add(RecruitsFaction.fromNBT(list.m_128728_(i)));
            return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (RecruitsFaction f : factions) list.add(f.toNBT());
            tag.m_128365_("Factions", list);
            return tag;
        }
    }
}
