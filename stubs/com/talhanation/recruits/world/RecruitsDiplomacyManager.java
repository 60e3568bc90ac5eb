// Stand-in for the Recruits mod's com.talhanation.recruits.world.RecruitsDiplomacyManager: the relation each
// faction holds towards each other faction (neutral unless set), posting DiplomacyEvent.RelationChanged on a change
// and saved in the overworld's data storage; written from its callers in this project.
package com.talhanation.recruits.world;

import java.util.HashMap;
import java.util.Map;

import com.talhanation.recruits.DiplomacyEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.MinecraftForge;

public class RecruitsDiplomacyManager {
    public enum DiplomacyStatus { NEUTRAL, ALLY, ENEMY }

    /** faction id → (other faction id → relation). */
    public final Map<String, Map<String, DiplomacyStatus>> diplomacyMap = new HashMap<>();

    public DiplomacyStatus getRelation(String faction, String other) {
        Map<String, DiplomacyStatus> rels = faction == null ? null : diplomacyMap.get(faction);
        DiplomacyStatus s = rels == null ? null : rels.get(other);
        return s == null ? DiplomacyStatus.NEUTRAL : s;
    }

    public void setRelation(String faction, String other, DiplomacyStatus status, ServerLevel level) {
        if (faction == null || other == null || status == null) return;
        DiplomacyStatus old = getRelation(faction, other);
        diplomacyMap.computeIfAbsent(faction, k -> new HashMap<>()).put(other, status);
        if (level != null) save(level);
        if (old != status) MinecraftForge.EVENT_BUS.post(new DiplomacyEvent.RelationChanged(level, faction, other, old, status));
    }

    public void load(ServerLevel level) {
        diplomacyMap.clear();
        CompoundTag tag = Data.get(level).tag;
        for (String a : tag.m_128431_()) {
            CompoundTag rels = tag.m_128469_(a);
            Map<String, DiplomacyStatus> m = new HashMap<>();
            for (String b : rels.m_128431_()) m.put(b, DiplomacyStatus.valueOf(rels.m_128461_(b)));
            diplomacyMap.put(a, m);
        }
    }

    public void save(ServerLevel level) {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, Map<String, DiplomacyStatus>> e : diplomacyMap.entrySet()) {
            CompoundTag rels = new CompoundTag();
            for (Map.Entry<String, DiplomacyStatus> r : e.getValue().entrySet()) rels.m_128359_(r.getKey(), r.getValue().name());
            tag.m_128365_(e.getKey(), rels);
        }
        Data data = Data.get(level);
        data.tag = tag;
        data.m_77762_();
    }

    /** The saved form of the relations. */
    public static class Data extends SavedData {
        CompoundTag tag = new CompoundTag();

        static Data get(ServerLevel level) {
            ServerLevel overworld = level.m_7654_() != null && level.m_7654_().m_129783_() != null
                    ? level.m_7654_().m_129783_() : level;
            return overworld.m_8895_().m_164861_(Data::load, Data::new, "recruits_diplomacy");
        }

        static Data load(CompoundTag tag) {
            Data d = new Data();
            d.tag = tag.m_128469_("Relations");
            return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128365_("Relations", this.tag);
            return tag;
        }
    }
}
