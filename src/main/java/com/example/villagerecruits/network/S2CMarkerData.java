/*
 * Moves seven lists of map data to the client in one message: general markers, battles, convoys,
 * scouted positions, columns, scouts and armies. encode writes each list as a count followed by
 * its entries, in that fixed order. decode reads them back in the same order into new ArrayLists.
 * handle then assigns all seven to static fields of VRClientCache in one queued task, so each
 * message replaces the previous set instead of adding to it.
 */
package com.example.villagerecruits.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class S2CMarkerData {
    /**
     * The only list kept private; handle reads it directly when filling the cache.
     */
    private final List<Marker> markers;
    public final List<Marker.BattleMarker> battles;
    public final List<Marker.ConvoyMarker> convoys;
    public final List<Marker.ColumnMarker> columns;
    public final List<Marker.ScoutMarker>  scouts;
    public final List<Marker.ArmyMarker>   armies;
    public final List<BlockPos> scouted;

    /**
     * For when only the general markers are known; the other six lists start empty and mutable.
     */
    public S2CMarkerData(List<Marker> markers) {
        this(markers, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Parameter order differs from field order: scouted comes fourth, before columns, and decode
     * passes its lists in this order.
     */
    public S2CMarkerData(List<Marker> markers, List<Marker.BattleMarker> battles,
                         List<Marker.ConvoyMarker> convoys, List<BlockPos> scouted,
                         List<Marker.ColumnMarker> columns,
                         List<Marker.ScoutMarker> scouts,
                         List<Marker.ArmyMarker> armies) {
        this.markers = markers;
        this.battles = battles;
        this.convoys = convoys;
        this.scouted = scouted;
        this.columns = columns;
        this.scouts = scouts;
        this.armies = armies;
    }

    /**
     * Wire order is markers, battles, convoys, scouted, columns, scouts, armies, with each entry's
     * fields in the order below. The stream carries only counts and values, with no names or tags,
     * so decode must read the identical sequence.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(markers.size());
        for (Marker m : markers) {
            buf.m_130064_(m.center);
            buf.m_130070_(m.factionId);
            buf.m_130130_(m.recruitCount);
            buf.m_130130_(m.armySendable);
            buf.writeByte(m.relation);
            buf.writeBoolean(m.capital);
            buf.writeBoolean(m.stale);
            // Negative ages go out as 0. Recruit count and sendable army are written unclamped.
            buf.m_130130_(Math.max(0, m.secondsSinceSeen));
        }
        buf.m_130130_(battles.size());
        for (Marker.BattleMarker b : battles) {
            buf.m_130064_(b.site());
            buf.m_130070_(b.attackerFactionId());
            buf.m_130070_(b.defenderFactionId());
            buf.writeBoolean(b.battlefield());
            buf.writeBoolean(b.siege());
            // Battle troop counts are floored at 0 on send only; decode keeps whatever it reads.
            buf.m_130130_(Math.max(0, b.attackers()));
            buf.m_130130_(Math.max(0, b.defenders()));
            buf.m_130130_(Math.max(0, b.attackersStart()));
            buf.m_130130_(Math.max(0, b.defendersStart()));
            buf.writeBoolean(b.attackersRouted());
            buf.writeBoolean(b.defendersRouted());
            buf.writeBoolean(b.armour());
        }
        buf.m_130130_(convoys.size());
        for (Marker.ConvoyMarker c : convoys) {
            buf.m_130064_(c.at());
            buf.m_130070_(c.ownerFactionId());
            buf.m_130070_(c.destFactionId());
            buf.m_130064_(c.destination());
            buf.m_130070_(c.cargo());
            buf.m_130130_(Math.max(0, c.guards()));
            // Progress is clamped to 0..100 before sending, so 130 goes out as 100 and -5 as 0.
            // The column, scout and army loops do the same.
            buf.m_130130_(Math.max(0, Math.min(100, c.progress())));
            buf.writeByte(c.relation());
            buf.writeBoolean(c.owned());
            buf.writeBoolean(c.escorted());
            buf.writeBoolean(c.air());
            buf.m_130130_(c.fuelPct() + 1); // -1 を 0 として送る (受信側で 1 引く)
        }
        // スキャン済みの村の位置。
        buf.m_130130_(scouted.size());
        for (BlockPos c : scouted) {
            buf.m_130064_(c);
        }
        // 兵団のマーカー。
        buf.m_130130_(columns.size());
        for (Marker.ColumnMarker c : columns) {
            buf.m_130064_(c.at());
            buf.m_130070_(c.ownerFactionId());
            buf.m_130070_(c.hostFactionId());
            buf.m_130064_(c.destination());
            buf.m_130130_(Math.max(0, c.men()));
            buf.m_130130_(Math.max(0, Math.min(100, c.progress())));
            buf.writeByte(c.relation());
            buf.writeBoolean(c.owned());
            buf.writeBoolean(c.loan());
        }
        // 斥候のマーカー。
        buf.m_130130_(scouts.size());
        for (Marker.ScoutMarker s : scouts) {
            buf.m_130064_(s.at());
            buf.m_130070_(s.ownerFactionId());
            buf.m_130070_(s.targetFactionId());
            buf.m_130130_(Math.max(0, s.men()));
            buf.m_130130_(Math.max(0, s.provisions()));
            buf.m_130130_(Math.max(0, Math.min(100, s.progress())));
            buf.writeByte(s.relation());
            buf.writeBoolean(s.returning());
        }
        // 派遣軍のマーカー。
        buf.m_130130_(armies.size());
        for (Marker.ArmyMarker a : armies) {
            buf.m_130064_(a.at());
            buf.m_130070_(a.ownerFactionId());
            buf.m_130070_(a.targetFactionId());
            buf.m_130064_(a.origin());
            buf.m_130130_(Math.max(0, a.men()));
            buf.m_130130_(Math.max(0, a.reinforcements()));
            buf.m_130130_(Math.max(0, a.provisions()));
            buf.m_130130_(Math.max(0, Math.min(100, a.progress())));
            buf.writeByte(a.relation());
            buf.m_130070_(a.state());
        }
    }

    /**
     * No count here is checked against a limit. Each list is read in full before the next, and an
     * entry read with more or fewer fields than encode wrote would shift every value after it.
     */
    public static S2CMarkerData decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<Marker> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            BlockPos center = buf.m_130135_();
            String factionId = buf.m_130277_();
            int count = buf.m_130242_();
            int armySendable = buf.m_130242_();
            byte rel = buf.readByte();
            boolean capital = buf.readBoolean();
            boolean stale = buf.readBoolean();
            int seenAgo = buf.m_130242_();
            list.add(new Marker(center, factionId, count, armySendable, rel, capital, stale, seenAgo));
        }
        int bn = buf.m_130242_();
        List<Marker.BattleMarker> battles = new ArrayList<>(Math.max(0, bn));
        for (int i = 0; i < bn; i++) {
            // Java evaluates arguments left to right, so the order of these reads is the wire
            // order: site, attacker id, defender id, two flags, four counts, then three flags.
            battles.add(new Marker.BattleMarker(
                    buf.m_130135_(),
                    buf.m_130277_(),
                    buf.m_130277_(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.m_130242_(),
                    buf.m_130242_(),
                    buf.m_130242_(),
                    buf.m_130242_(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean()
            ));
        }
        int cn = buf.m_130242_();
        List<Marker.ConvoyMarker> convoys = new ArrayList<>(Math.max(0, cn));
        for (int i = 0; i < cn; i++) {
            // The last argument undoes the shift made on send: fuel -1 travels as 0 and returns as
            // -1, and 40 travels as 41 and returns as 40.
            convoys.add(new Marker.ConvoyMarker(
                    buf.m_130135_(),
                    buf.m_130277_(),
                    buf.m_130277_(),
                    buf.m_130135_(),
                    buf.m_130277_(),
                    buf.m_130242_(),
                    buf.m_130242_(),
                    buf.readByte(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.m_130242_() - 1
            ));
        }
        int sn = buf.m_130242_();
        List<BlockPos> scouted = new ArrayList<>(Math.max(0, sn));
        for (int i = 0; i < sn; i++) {
            scouted.add(buf.m_130135_());
        }
        int kn = buf.m_130242_();
        List<Marker.ColumnMarker> columns = new ArrayList<>(Math.max(0, kn));
        for (int i = 0; i < kn; i++) {
            // Each column reads two positions, the current one first and the destination fourth,
            // as encode wrote them.
            columns.add(new Marker.ColumnMarker(
                    buf.m_130135_(),
                    buf.m_130277_(),
                    buf.m_130277_(),
                    buf.m_130135_(),
                    buf.m_130242_(),
                    buf.m_130242_(),
                    buf.readByte(),
                    buf.readBoolean(),
                    buf.readBoolean()
            ));
        }
        int qn = buf.m_130242_();
        List<Marker.ScoutMarker> scouts = new ArrayList<>(Math.max(0, qn));
        for (int i = 0; i < qn; i++) {
            scouts.add(new Marker.ScoutMarker(
                    buf.m_130135_(),
                    buf.m_130277_(),
                    buf.m_130277_(),
                    buf.m_130242_(),
                    buf.m_130242_(),
                    buf.m_130242_(),
                    buf.readByte(),
                    buf.readBoolean()
            ));
        }
        int an = buf.m_130242_();
        List<Marker.ArmyMarker> armies = new ArrayList<>(Math.max(0, an));
        for (int i = 0; i < an; i++) {
            armies.add(new Marker.ArmyMarker(
                    buf.m_130135_(),
                    buf.m_130277_(),
                    buf.m_130277_(),
                    buf.m_130135_(),
                    buf.m_130242_(),
                    buf.m_130242_(),
                    buf.m_130242_(),
                    buf.m_130242_(),
                    buf.readByte(),
                    buf.m_130277_()
            ));
        }
        // Lists are passed in the constructor's parameter order, with scouted before columns.
        return new S2CMarkerData(list, battles, convoys, scouted, columns, scouts, armies);
    }

    /**
     * The packet is marked handled at once, and the cache is updated later as queued work on the
     * receiving main thread. The old list references are replaced, not merged.
     */
    public static void handle(S2CMarkerData msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            VRClientCache.markers = msg.markers;
            VRClientCache.battles = msg.battles;
            VRClientCache.convoys = msg.convoys;
            VRClientCache.scouted = msg.scouted;
            VRClientCache.columns = msg.columns;
            VRClientCache.scouts = msg.scouts;
            VRClientCache.armies = msg.armies;
        });
        ctx.setPacketHandled(true);
    }
}
