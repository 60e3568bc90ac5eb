/*
 * Saves and restores the production-site registry. The registry lives in the static
 * VillageProductionManager.SITES map rather than in this object, so the instance has no fields of
 * its own. load rebuilds SITES from the Sites list, keyed by each site's anchor. The save override
 * walks SITES and writes one compound tag per site. Optional fields are written only when set and
 * read back with defaults (null, 0, false, -1), so a round trip restores them.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Persists the {@link VillageProductionManager} site registry. */
public class VillageProductionSaveData extends SavedData {

    private static final String DATA_NAME = "village_production";

    public static VillageProductionSaveData get(ServerLevel level) {
        return level.m_8895_().m_164861_(VillageProductionSaveData::load,
                VillageProductionSaveData::new, DATA_NAME);
    }

    public static VillageProductionSaveData load(CompoundTag tag) {
        VillageProductionSaveData data = new VillageProductionSaveData();
        // SITES is static: wipe it first so the saved data replaces whatever is still in memory.
        VillageProductionManager.SITES.clear();
        ListTag list = tag.m_128437_("Sites", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            VillageProductionManager.Site s = new VillageProductionManager.Site();
            // Save writes an empty string when the faction id was null, so a reloaded site gets ""
            // rather than null.
            s.factionId = t.m_128461_("Faction");
            s.center = new BlockPos(t.m_128451_("cx"), t.m_128451_("cy"), t.m_128451_("cz"));
            s.anchor = new BlockPos(t.m_128451_("ax"), t.m_128451_("ay"), t.m_128451_("az"));
            s.subtype = ProductionSubtype.parse(t.m_128461_("Subtype"));
            // A site whose subtype string does not parse is dropped entirely, along with the
            // fields already read into it above.
            if (s.subtype == null) continue;
            if (t.m_128403_("Worker")) s.workerId = t.m_128342_("Worker");
            // The loop runs over the Site's own crew array length, so crew slots beyond it in the
            // tag are ignored. A missing CrewDead or CrewHired key reads as 0, which matches the
            // save side, where zeros are left out.
            for (int ci = 0; ci < s.crewIds.length; ci++) {
                if (t.m_128403_("Crew" + ci)) s.crewIds[ci] = t.m_128342_("Crew" + ci);
                s.crewDeadSince[ci] = t.m_128454_("CrewDead" + ci);
                s.crewHiredAt[ci] = t.m_128454_("CrewHired" + ci);
            }
            s.workerDeadSince = t.m_128454_("Dead");
            s.lastLoadedTick = t.m_128454_("Seen");
            s.depleted = t.m_128471_("Dry");
            if (t.m_128441_("Seam")) {
                ListTag seam = t.m_128437_("Seam", 10);
                for (int v = 0; v < seam.size(); v++) {
                    CompoundTag vein = seam.m_128728_(v);
                    String id = vein.m_128461_("Id");
                    double rate = vein.m_128459_("R");
                    if (id.isEmpty() || rate <= 0) continue; // malformed/corrupt vein entry
                    s.seamIds.add(id);
                    s.seamRates.add(rate);
                }
            }
            if (t.m_128403_("Area")) s.areaId = t.m_128342_("Area");
            if (t.m_128403_("Storage")) s.storageId = t.m_128342_("Storage");
            s.abstractOnly = t.m_128471_("AbstractOnly");
            // Save always writes Rot, so -1 here only marks tags that lack it.
            s.rotationDeg = t.m_128441_("Rot") ? t.m_128451_("Rot") : -1;
            if (t.m_128441_("Struct")) s.structureKey = t.m_128461_("Struct");
            // Each guard post is a BlockPos packed into one long.
            if (t.m_128441_("Posts")) for (long l : t.m_128467_("Posts")) s.guardPosts.add(BlockPos.m_122022_(l));
            if (t.m_128441_("ChestRel")) {
                int[] rel = t.m_128465_("ChestRel");
                s.chestRel = (rel.length == 3 || rel.length == 0) ? rel : null; // tolerate a corrupt tag
            }
            // Sites are keyed by anchor, so when two tags share an anchor only the later site
            // remains.
            VillageProductionManager.SITES.put(s.anchor, s);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (VillageProductionManager.Site s : VillageProductionManager.SITES.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Faction", s.factionId == null ? "" : s.factionId);
            t.m_128405_("cx", s.center.m_123341_());
            t.m_128405_("cy", s.center.m_123342_());
            t.m_128405_("cz", s.center.m_123343_());
            t.m_128405_("ax", s.anchor.m_123341_());
            t.m_128405_("ay", s.anchor.m_123342_());
            t.m_128405_("az", s.anchor.m_123343_());
            // The name() output is the string that load hands back to ProductionSubtype.parse.
            t.m_128359_("Subtype", s.subtype.name());
            if (s.workerId != null) t.m_128362_("Worker", s.workerId);
            for (int ci = 0; ci < s.crewIds.length; ci++) {
                if (s.crewIds[ci] != null) t.m_128362_("Crew" + ci, s.crewIds[ci]);
                if (s.crewDeadSince[ci] != 0L) t.m_128356_("CrewDead" + ci, s.crewDeadSince[ci]);
                if (s.crewHiredAt[ci] != 0L) t.m_128356_("CrewHired" + ci, s.crewHiredAt[ci]);
            }
            t.m_128356_("Dead", s.workerDeadSince);
            t.m_128356_("Seen", s.lastLoadedTick);
            // Dry and AbstractOnly are written only when true, and load reads an absent flag as
            // false.
            if (s.depleted) t.m_128379_("Dry", true);
            if (s.seamIds != null && !s.seamIds.isEmpty()) {
                ListTag seam = new ListTag();
                for (int v = 0; v < s.seamIds.size(); v++) {
                    CompoundTag vein = new CompoundTag();
                    vein.m_128359_("Id", s.seamIds.get(v));
                    // A missing rate is padded as 0.0, which load then drops as invalid. With
                    // three ids and two rates, the third vein is written with R 0.0 and skipped on
                    // reload.
                    vein.m_128347_("R", v < s.seamRates.size() ? s.seamRates.get(v) : 0.0);
                    seam.add(vein);
                }
                t.m_128365_("Seam", seam);
            }
            if (s.areaId != null) t.m_128362_("Area", s.areaId);
            if (s.storageId != null) t.m_128362_("Storage", s.storageId);
            if (s.abstractOnly) t.m_128379_("AbstractOnly", true);
            t.m_128405_("Rot", s.rotationDeg);
            if (s.structureKey != null) t.m_128359_("Struct", s.structureKey);
            if (!s.guardPosts.isEmpty()) {
                long[] posts = new long[s.guardPosts.size()];
                for (int i = 0; i < posts.length; i++) posts[i] = s.guardPosts.get(i).m_121878_();
                t.m_128388_("Posts", posts);
            }
            // The length is not checked here; load keeps only arrays of length 3 or 0.
            if (s.chestRel != null) t.m_128385_("ChestRel", s.chestRel);
            list.add(t);
        }
        tag.m_128365_("Sites", list);
        return tag;
    }
}
