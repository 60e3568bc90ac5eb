// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.village.poi.PoiRecord: one point of interest, its kind
// and how many free tickets it has.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class PoiRecord {
    private final BlockPos pos;
    private final Holder<PoiType> poiType;
    private int freeTickets;

    public PoiRecord(BlockPos pos, Holder<PoiType> poiType) {
        this.pos = pos;
        this.poiType = poiType;
        this.freeTickets = poiType.m_203334_().maxTickets();
    }

    /** getPos / getPoiType */
    public BlockPos m_27257_() { return pos; }
    public Holder<PoiType> m_218018_() { return poiType; }

    /** hasSpace / isOccupied */
    public boolean m_27259_() { return freeTickets > 0; }
    public boolean m_27264_() { return freeTickets != poiType.m_203334_().maxTickets(); }

    /** releaseTicket */
    protected boolean m_27250_() {
        if (freeTickets >= poiType.m_203334_().maxTickets()) return false;
        freeTickets++;
        return true;
    }
}
