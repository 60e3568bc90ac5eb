// Stand-in for the Recruits mod's com.talhanation.recruits.world.RecruitsClaimSaveData: the saved list of every
// claim, kept in the overworld's data storage; written from its callers in this project.
package com.talhanation.recruits.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class RecruitsClaimSaveData extends SavedData {
    public static final String NAME = "recruits_claims";

    private final List<RecruitsClaim> claims = new ArrayList<>();

    public static RecruitsClaimSaveData get(ServerLevel level) {
        return level.m_8895_().m_164861_(RecruitsClaimSaveData::load, RecruitsClaimSaveData::new, NAME);
    }

    public List<RecruitsClaim> getAllClaims() { return claims; }

    public void setAllClaims(List<RecruitsClaim> all) {
        List<RecruitsClaim> copy = new ArrayList<>(all);
        claims.clear();
        claims.addAll(copy);
        m_77762_();
    }

    public static RecruitsClaimSaveData load(CompoundTag tag) {
        RecruitsClaimSaveData data = new RecruitsClaimSaveData();
        ListTag list = tag.m_128437_("Claims", 10);
        for (int i = 0; i < list.size(); i++) data.claims.add(RecruitsClaim.fromNBT(list.m_128728_(i)));
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (RecruitsClaim c : claims) list.add(c.toNBT());
        tag.m_128365_("Claims", list);
        return tag;
    }
}
