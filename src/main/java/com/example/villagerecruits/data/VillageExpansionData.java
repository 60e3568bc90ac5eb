/*
 * Tracks settler expeditions bound for a target position, in the server overworld's storage
 * whatever level get is given. Each Pending records the faction, target, ready tick, a set of
 * settler UUIDs, a recruit roster and a raised headcount. add creates an entry, sets raised to the
 * roster size plus the settler count, and marks the data dirty. load and the save method convert
 * the list to and from tag entries, and load rebuilds raised from the roster and settler counts
 * when that key is missing.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.economy.AbstractRecruit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Settlers heading out to found a new village. The men who set out are carried as a roster
 * and settler ids, plus a {@code raised} total.
 */
public class VillageExpansionData extends SavedData {
    private static final String DATA_NAME = "villagerecruits_expansions";

    /**
     * One expedition. Faction, target and ready tick are fixed at construction, while raised, the
     * roster and lastNotifyTick can change.
     */
    public static class Pending {
        public final String factionID;
        public final BlockPos target;
        public final long readyTime;
        /** Ids of the settlers sent along; {@code party} holds the recruit roster. */
        public final Set<UUID> settlers;
        public final List<AbstractRecruit> party = new ArrayList<>();
        /** Men who set out (roster + settlers). */
        public int raised = 0;
        /** Tick of the last notification; not persisted. */
        public long lastNotifyTick = 0L;

        public Pending(String factionID, BlockPos target, long readyTime) {
            // The short constructor starts with an empty, mutable settler set.
            this(factionID, target, readyTime, new HashSet<>());
        }

        public Pending(String factionID, BlockPos target, long readyTime, Set<UUID> settlers) {
            this.factionID = factionID;
            this.target = target;
            this.readyTime = readyTime;
            // A null set becomes an empty set; a non-null set is kept as the same object, so the
            // caller and this entry share any later changes to it.
            this.settlers = settlers != null ? settlers : new HashSet<>();
        }
    }

    public final List<Pending> pending = new ArrayList<>();

    public static VillageExpansionData get(ServerLevel level) {
        return level.m_7654_().m_129783_()
                .m_8895_().m_164861_(VillageExpansionData::load,
                        VillageExpansionData::new, DATA_NAME);
    }

    public static VillageExpansionData load(CompoundTag tag) {
        VillageExpansionData data = new VillageExpansionData();
        ListTag list = tag.m_128437_("Pending", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            Set<UUID> settlers = new HashSet<>();
            // Type 11 selects int-array entries, the tag form the save method writes UUIDs in; a
            // missing Settlers list gives an empty set.
            ListTag sl = e.m_128437_("Settlers", 11);
            for (int j = 0; j < sl.size(); j++) settlers.add(NbtUtils.m_129233_(sl.get(j)));
            Pending p = new Pending(e.m_128461_("Faction"),
                    new BlockPos(e.m_128451_("X"), e.m_128451_("Y"), e.m_128451_("Z")),
                    e.m_128454_("Ready"), settlers);
            ListTag pl = e.m_128437_("Party", 10);
            for (int j = 0; j < pl.size(); j++) {
                // Recruits that load as null are left out of the roster.
                AbstractRecruit man = AbstractRecruit.load(pl.m_128728_(j));
                if (man != null) p.party.add(man);
            }
            // When Raised is absent, it is rebuilt as roster size plus settler count, so 3
            // recruits and 2 settlers give 5.
            p.raised = e.m_128441_("Raised") ? e.m_128451_("Raised") : p.party.size() + p.settlers.size();
            data.pending.add(p);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Pending p : pending) {
            CompoundTag e = new CompoundTag();
            e.m_128359_("Faction", p.factionID);
            e.m_128405_("X", p.target.m_123341_());
            e.m_128405_("Y", p.target.m_123342_());
            e.m_128405_("Z", p.target.m_123343_());
            e.m_128356_("Ready", p.readyTime);
            // lastNotifyTick is not written, so it is 0 again after a restart.
            e.m_128405_("Raised", p.raised);
            ListTag sl = new ListTag();
            for (UUID id : p.settlers) sl.add(NbtUtils.m_129226_(id));
            e.m_128365_("Settlers", sl);
            // Party is omitted when empty, and load then reads an empty list.
            if (!p.party.isEmpty()) {
                ListTag pl = new ListTag();
                for (AbstractRecruit man : p.party) pl.add(man.save());
                e.m_128365_("Party", pl);
            }
            list.add(e);
        }
        tag.m_128365_("Pending", list);
        return tag;
    }

    public void add(String factionID, BlockPos target, long readyTime) {
        add(factionID, target, readyTime, new HashSet<>());
    }

    public void add(String factionID, BlockPos target, long readyTime, Set<UUID> settlers) {
        Pending p = new Pending(factionID, target, readyTime, settlers);
        // The roster is always empty at this point, so raised equals the number of settlers passed
        // in.
        p.raised = p.party.size() + p.settlers.size();
        pending.add(p);
        m_77762_();
    }

    public boolean hasPendingFor(String factionID) {
        // Stops at the first entry for the faction; add allows several entries for one faction.
        for (Pending p : pending) if (p.factionID.equals(factionID)) return true;
        return false;
    }
}
