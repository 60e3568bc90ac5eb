// Stand-in for the Recruits mod's com.talhanation.recruits.world.RecruitsGroupsSaveData: the saved list of every
// recruit group, and the redirects from merged group ids to the group they went into; written from its callers.
package com.talhanation.recruits.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class RecruitsGroupsSaveData extends SavedData {
    public static final String NAME = "recruits_groups";

    private final List<RecruitsGroup> groups = new ArrayList<>();
    private final Map<UUID, UUID> redirects = new HashMap<>();

    public static RecruitsGroupsSaveData get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_() != null && level.m_7654_().m_129783_() != null
                ? level.m_7654_().m_129783_() : level;
        return overworld.m_8895_().m_164861_(RecruitsGroupsSaveData::load, RecruitsGroupsSaveData::new, NAME);
    }

    public List<RecruitsGroup> getAllGroups() { return groups; }

    public void setAllGroups(List<RecruitsGroup> all) {
        groups.clear();
        groups.addAll(all);
        m_77762_();
    }

    public Map<UUID, UUID> getRedirects() { return redirects; }

    public static RecruitsGroupsSaveData load(CompoundTag tag) {
        RecruitsGroupsSaveData data = new RecruitsGroupsSaveData();
        ListTag list = tag.m_128437_("Groups", 10);
        for (int i = 0; i < list.size(); i++) data.groups.add(RecruitsGroup.fromNBT(list.m_128728_(i)));
        ListTag red = tag.m_128437_("Redirects", 10);
        for (int i = 0; i < red.size(); i++) {
            CompoundTag t = red.m_128728_(i);
            data.redirects.put(t.m_128342_("From"), t.m_128342_("To"));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (RecruitsGroup g : groups) list.add(g.toNBT());
        tag.m_128365_("Groups", list);
        ListTag red = new ListTag();
        for (Map.Entry<UUID, UUID> e : redirects.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("From", e.getKey());
            t.m_128362_("To", e.getValue());
            red.add(t);
        }
        tag.m_128365_("Redirects", red);
        return tag;
    }
}
