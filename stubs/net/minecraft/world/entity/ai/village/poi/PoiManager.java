// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.village.poi.PoiManager: a level's points of interest,
// kept in memory by position, with their tickets; answers range queries by kind and occupancy.
package net.minecraft.world.entity.ai.village.poi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class PoiManager {
    private final Map<BlockPos, PoiRecord> records = new LinkedHashMap<>();

    /** add: a point of interest of that kind at the position. */
    public void m_217919_(BlockPos pos, Holder<PoiType> type) { records.put(pos.m_7949_(), new PoiRecord(pos.m_7949_(), type)); }

    /** remove: the point at the position is gone. */
    public void m_27079_(BlockPos pos) { records.remove(pos.m_7949_()); }

    /** release: gives back a ticket of the point at the position. */
    public boolean m_27154_(BlockPos pos) {
        PoiRecord r = records.get(pos.m_7949_());
        return r != null && r.m_27250_();
    }

    /** getInRange: the points within the radius of the kinds and occupancy asked for. */
    public Stream<PoiRecord> m_27181_(Predicate<Holder<PoiType>> type, BlockPos center, int radius, Occupancy occupancy) {
        long r2 = (long) radius * radius;
        return new ArrayList<>(records.values()).stream()
                .filter(r -> r.m_27257_().m_123331_(center) <= r2)
                .filter(r -> type.test(r.m_218018_()))
                .filter(occupancy.test);
    }

    /** getCountInRange */
    public long m_27121_(Predicate<Holder<PoiType>> type, BlockPos center, int radius, Occupancy occupancy) {
        return m_27181_(type, center, radius, occupancy).count();
    }

    public enum Occupancy {
        HAS_SPACE(PoiRecord::m_27259_), IS_OCCUPIED(PoiRecord::m_27264_), ANY(r -> true);

        private final Predicate<? super PoiRecord> test;

        Occupancy(Predicate<? super PoiRecord> test) {
            this.test = test;
        }
    }
}
