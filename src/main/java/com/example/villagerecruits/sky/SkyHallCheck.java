package com.example.villagerecruits.sky;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Readiness of a captured structure as a SKY HALL: the four things a hall must carry (see
 * sky.hallStructure), counted off its block list.
 */
public final class SkyHallCheck {
    private SkyHallCheck() {}

    static final String RECRUIT_BLOCK = "recruits:recruit_block";
    static final String VILLAGER_SPAWNER = "village_recruits:basic_villager_spawner";

    /** What a structure carries. */
    public static final class Report {
        public int recruitBlocks;
        public int villagerSpawners;
        public int bedHeads;
        public int containers;
        /** Offset of the first recruit block in the structure, or null. */
        public int[] recruitAt;
    }

    /** Count the hall's invariants in a structure tag (a "blocks" list with inline "state"s). */
    public static Report inspect(CompoundTag nbt) {
        Report r = new Report();
        if (nbt == null) return r;
        ListTag blocks = nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            CompoundTag state = b.m_128469_("state");
            String name = state.m_128461_("Name");
            if (RECRUIT_BLOCK.equals(name)) {
                if (r.recruitBlocks++ == 0) r.recruitAt = new int[] {b.m_128451_("x"), b.m_128451_("y"), b.m_128451_("z")};
            } else if (VILLAGER_SPAWNER.equals(name)) {
                r.villagerSpawners++;
            } else if (name.endsWith("_bed")) {
                if ("head".equals(state.m_128469_("Properties").m_128461_("part"))) r.bedHeads++;
            } else if (name.endsWith("chest") || name.endsWith("barrel")) {
                r.containers++;
            }
        }
        return r;
    }

    /** The readiness report, one chat line per invariant. */
    public static List<String> lines(Report r) {
        List<String> out = new ArrayList<>();
        out.add("\u00a7e-- SKY HALL readiness --");
        out.add(line(r.recruitBlocks, "recruit_block", "without it no faction is ever minted"));
        out.add(line(r.villagerSpawners, "villager spawner", "no villagers will ever reach the island"));
        out.add(line(r.bedHeads, "bed HEAD halves", "the population cap counts head halves only"));
        out.add(line(r.containers, "container", "the starting stock has nowhere to go"));
        return out;
    }

    private static String line(int n, String what, String without) {
        return n > 0 ? "\u00a7a  OK \u00a77" + what + " x" + n
                : "\u00a7c  MISSING \u00a77" + what + " - " + without;
    }
}
