/*
 * Saves and restores TowerFootprint.BY_CENTER, the measured tower box of each village centre, in
 * the overworld's storage. A box is written as six ints, minX, baseY, minZ and then the three
 * sizes, and is read back in the same order into a Print. Loading fills in only centres that are
 * not already measured in memory. The data is opened on server start, so the map holds the saved
 * boxes before anything reads it.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.structures.TowerFootprint;
import com.example.villagerecruits.structures.TowerFootprint.Print;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Persists the measured tower footprints ({@link TowerFootprint#BY_CENTER}). Stored in the overworld. */
@Mod.EventBusSubscriber(modid = "village_recruits")
public class TowerFootprintSaveData extends SavedData {
    public static final String DATA_NAME = "village_tower_footprints";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<Long, Print> e : TowerFootprint.BY_CENTER.entrySet()) {
            Print p = e.getValue();
            // Centres mapped to null are not written.
            if (p == null) continue;
            CompoundTag t = new CompoundTag();
            t.m_128356_("Center", e.getKey());
            // This array order is the contract with load, which passes b[0] to b[5] by position to
            // the Print constructor. Reordering one side alone would swap positions and sizes.
            t.m_128385_("Box", new int[] {p.minX(), p.baseY(), p.minZ(), p.sizeX(), p.sizeY(), p.sizeZ()});
            list.add(t);
        }
        tag.m_128365_("Prints", list);
        return tag;
    }

    /** A footprint measured in this session before the data was first opened is kept. */
    public static TowerFootprintSaveData load(CompoundTag tag) {
        ListTag list = tag.m_128437_("Prints", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            int[] b = t.m_128465_("Box");
            // A missing box or one of any length other than six skips the entry instead of failing
            // on an index.
            if (b.length != 6) continue;
            // putIfAbsent keeps a footprint already in memory over the saved one for the same
            // centre.
            TowerFootprint.BY_CENTER.putIfAbsent(t.m_128454_("Center"), new Print(b[0], b[1], b[2], b[3], b[4], b[5]));
        }
        return new TowerFootprintSaveData();
    }

    /** Loaded at start: the first commit's readers take {@link TowerFootprint#BY_CENTER} as it stands. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        get(event.getServer().m_129783_());
    }

    public static TowerFootprintSaveData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(TowerFootprintSaveData::load, TowerFootprintSaveData::new, DATA_NAME);
    }
}
