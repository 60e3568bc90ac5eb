/*
 * Keeps the level's list of demolition jobs as saved data. get fetches or creates the instance,
 * load rebuilds the jobs from NBT, and m_7176_ writes them back, so callers change jobs and each
 * Job's fields directly between saves. A job's boxes are stored as one flat int array of six ints
 * per box. Its faction id is stored as a string, where an empty string stands for null.
 */
package com.example.villagerecruits.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Demolitions in progress, persisted so a teardown resumes after a reboot: per job the centre,
 * the owning faction, the boxes to clear and the cursor through them.
 */
public class VillageDemolitionData extends SavedData {
    private static final String DATA_NAME = "villagerecruits_demolitions";

    /**
     * The identity fields are final and the progress fields can change. boxIndex, colIndex and
     * both flags are saved, but stall is not, so it restarts at 0 after every load.
     */
    public static final class Job {
        public final int cx;
        public final int cz;
        public final String factionId;
        /** Boxes {minX, minY, minZ, maxX, maxY, maxZ}. */
        public final List<int[]> boxes;
        public int boxIndex;
        public int colIndex;
        public int stall;
        public boolean centerCleared;
        /** Only some works are torn down; the centre itself stays. */
        public boolean partial;

        public Job(int cx, int cz, String factionId, List<int[]> boxes) {
            this.cx = cx;
            this.cz = cz;
            this.factionId = factionId;
            this.boxes = boxes;
        }
    }

    public final List<Job> jobs = new ArrayList<>();

    /**
     * Returns the level's existing instance, or loads one from the tag saved under DATA_NAME, or
     * creates an empty one when nothing is saved.
     */
    public static VillageDemolitionData get(ServerLevel level) {
        return level.m_8895_().m_164861_(VillageDemolitionData::load,
                VillageDemolitionData::new, DATA_NAME);
    }

    public static VillageDemolitionData load(CompoundTag tag) {
        VillageDemolitionData data = new VillageDemolitionData();
        ListTag list = tag.m_128437_("Jobs", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            List<int[]> boxes = new ArrayList<>();
            int[] flat = t.m_128465_("Boxes");
            // Splits the flat array back into six-int boxes and drops any tail shorter than six,
            // so a 13-int array gives two boxes and ignores the last int.
            for (int b = 0; b + 6 <= flat.length; b += 6) {
                boxes.add(Arrays.copyOfRange(flat, b, b + 6));
            }
            String faction = t.m_128461_("Faction");
            // Missing keys read as 0, false or an empty string, and an empty faction string
            // becomes null, the reverse of what the save side writes.
            Job job = new Job(t.m_128451_("X"), t.m_128451_("Z"), faction.isEmpty() ? null : faction, boxes);
            job.boxIndex = t.m_128451_("Box");
            job.colIndex = t.m_128451_("Col");
            job.centerCleared = t.m_128471_("CenterCleared");
            job.partial = t.m_128471_("Partial");
            data.jobs.add(job);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Job job : jobs) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("X", job.cx);
            t.m_128405_("Z", job.cz);
            t.m_128359_("Faction", job.factionId == null ? "" : job.factionId);
            // six ints per box, one after the other
            int[] flat = new int[job.boxes.size() * 6];
            // Each box must hold at least six ints or the copy throws; only its first six are
            // written.
            for (int b = 0; b < job.boxes.size(); b++) System.arraycopy(job.boxes.get(b), 0, flat, b * 6, 6);
            t.m_128385_("Boxes", flat);
            t.m_128405_("Box", job.boxIndex);
            t.m_128405_("Col", job.colIndex);
            t.m_128379_("CenterCleared", job.centerCleared);
            t.m_128379_("Partial", job.partial);
            list.add(t);
        }
        tag.m_128365_("Jobs", list);
        return tag;
    }
}
