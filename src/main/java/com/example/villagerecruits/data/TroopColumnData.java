/*
 * Holds the troop columns marching between two block positions, kept in the server overworld's
 * storage whatever level get is given. Each Column reports how far along its route it is and where
 * it stands. It uses its stored live position when one is set, and otherwise interpolates linearly
 * between its depart and arrive ticks. load rebuilds the columns and their parties from tag
 * entries, and the save method writes the same keys back. The list is public, and nothing here
 * marks the data dirty when it changes.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.party.MarchingParty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists troop columns that are moving between villages. Each one carries a
 * party plus its origin, destination and timing, so a column survives a
 * server restart.
 */
public class TroopColumnData extends SavedData {
    private static final String DATA_NAME = "villagerecruits_columns";

    /**
     * Identity and the party instance are final; route, timing, host, recall flag and live
     * position can all be reassigned.
     */
    public static class Column {
        public final UUID id;
        /** The faction the column belongs to. */
        public final String factionID;
        /** The hosting faction. For an ordinary march this is the same as {@link #factionID}. */
        public String hostFactionID;
        public BlockPos origin;
        public BlockPos destination;
        public long departTick;
        public long arriveTick;
        /**
         * Always starts as an empty party; load fills it through absorb rather than replacing the
         * field.
         */
        public final MarchingParty party = MarchingParty.empty();
        public boolean recalled = false;
        /** Provision progress, clamped to [0, 1] on load. */
        public double provisionProgress = 0.0;
        /** A live column's real on-map position; when null the column's position is interpolated
         *  from departTick/arriveTick. Persisted across restarts. */
        public BlockPos physicalPos;

        public Column(UUID id, String factionID, String hostFactionID, BlockPos origin, BlockPos destination,
                      long departTick, long arriveTick) {
            this.id = id;
            this.factionID = factionID;
            this.hostFactionID = hostFactionID;
            this.origin = origin;
            this.destination = destination;
            this.departTick = departTick;
            this.arriveTick = arriveTick;
        }

        /** True when the column is hosted by a faction other than its own. */
        public boolean isLoan() {
            return hostFactionID != null && !hostFactionID.equals(factionID);
        }

        /**
         * Returns a fraction in [0, 1] along the line from origin to destination.
         */
        public double progress(long now) {
            // A live column's real position is the source of truth once it has one.
            if (physicalPos != null) {
                // Only x and z are used, projecting the live position onto the horizontal route.
                // Example: origin (0,64,0), destination (100,64,0) and live (30,70,40) give
                // dx=100, dz=0 and t = 30*100/10000 = 0.3.
                double dx = destination.m_123341_() - origin.m_123341_();
                double dz = destination.m_123343_() - origin.m_123343_();
                double len2 = dx * dx + dz * dz;
                // A route whose ends share x and z counts as finished, which also avoids dividing
                // by zero.
                if (len2 <= 0) return 1.0;
                double t = ((physicalPos.m_123341_() - origin.m_123341_()) * dx
                          + (physicalPos.m_123343_() - origin.m_123343_()) * dz) / len2;
                return Math.max(0, Math.min(1, t));
            }
            // Time-based fallback. Example: depart 1000, arrive 3000 and now 1500 give 500/2000 =
            // 0.25. Ticks before departure clamp to 0, ticks after arrival clamp to 1, and a zero
            // or negative span counts as arrived.
            long span = arriveTick - departTick;
            if (span <= 0) return 1.0;
            double t = (double) (now - departTick) / (double) span;
            return t < 0 ? 0 : Math.min(1, t);
        }

        public BlockPos at(long now) {
            // A live position is returned as it is, with no clamping to the route.
            if (physicalPos != null) return physicalPos;
            double t = progress(now);
            // Each axis, y included, is interpolated and rounded to the nearest block; t=0.25 from
            // x 0 to x 100 gives x 25.
            int x = (int) Math.round(origin.m_123341_() + (destination.m_123341_() - origin.m_123341_()) * t);
            int y = (int) Math.round(origin.m_123342_() + (destination.m_123342_() - origin.m_123342_()) * t);
            int z = (int) Math.round(origin.m_123343_() + (destination.m_123343_() - origin.m_123343_()) * t);
            return new BlockPos(x, y, z);
        }
    }

    public final List<Column> columns = new ArrayList<>();

    public static TroopColumnData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
            .m_164861_(TroopColumnData::load, TroopColumnData::new, DATA_NAME);
    }

    public static TroopColumnData load(CompoundTag tag) {
        TroopColumnData data = new TroopColumnData();
        ListTag list = tag.m_128437_("Columns", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            String faction = e.m_128461_("Faction");
            // A missing Id gets a random UUID; missing coordinates and ticks read as 0, and a
            // missing Faction reads as an empty string.
            Column c = new Column(
                e.m_128403_("Id") ? e.m_128342_("Id") : UUID.randomUUID(),
                faction,
                // Columns saved without a host fall back to their own faction.
                e.m_128441_("Host") ? e.m_128461_("Host") : faction,
                new BlockPos(e.m_128451_("OX"), e.m_128451_("OY"), e.m_128451_("OZ")),
                new BlockPos(e.m_128451_("DX"), e.m_128451_("DY"), e.m_128451_("DZ")),
                e.m_128454_("Depart"), e.m_128454_("Arrive"));
            c.recalled = e.m_128471_("Recalled");
            // Clamping keeps stored values in range: 1.4 loads as 1.0 and -0.2 loads as 0.
            c.provisionProgress = Math.max(0, Math.min(1, e.m_128459_("ProvisionProgress")));
            // A live position needs all three keys; otherwise it stays null and the column falls
            // back to tick interpolation.
            if (e.m_128441_("PX") && e.m_128441_("PY") && e.m_128441_("PZ")) {
                c.physicalPos = new BlockPos(e.m_128451_("PX"), e.m_128451_("PY"), e.m_128451_("PZ"));
            }
            // A missing Men tag reads as an empty compound, which is still passed to
            // MarchingParty.load.
            MarchingParty saved = MarchingParty.load(e.m_128469_("Men"));
            c.party.absorb(saved);
            data.columns.add(c);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Column c : columns) {
            CompoundTag e = new CompoundTag();
            e.m_128362_("Id", c.id);
            e.m_128359_("Faction", c.factionID);
            // Host is always written, so load falls back to the column's own faction only for
            // entries without this key.
            e.m_128359_("Host", c.hostFactionID);
            e.m_128405_("OX", c.origin.m_123341_());
            e.m_128405_("OY", c.origin.m_123342_());
            e.m_128405_("OZ", c.origin.m_123343_());
            e.m_128405_("DX", c.destination.m_123341_());
            e.m_128405_("DY", c.destination.m_123342_());
            e.m_128405_("DZ", c.destination.m_123343_());
            e.m_128356_("Depart", c.departTick);
            e.m_128356_("Arrive", c.arriveTick);
            // Recalled is written only when true; an absent key reads back as false.
            if (c.recalled) e.m_128379_("Recalled", true);
            e.m_128347_("ProvisionProgress", c.provisionProgress);
            // The live position is written only when set, which pairs with the three-key check in
            // load.
            if (c.physicalPos != null) {
                e.m_128405_("PX", c.physicalPos.m_123341_());
                e.m_128405_("PY", c.physicalPos.m_123342_());
                e.m_128405_("PZ", c.physicalPos.m_123343_());
            }
            e.m_128365_("Men", c.party.save());
            list.add(e);
        }
        tag.m_128365_("Columns", list);
        return tag;
    }
}
