/*
 * Sends the world's captured structure drafts and the player's two marked corners to the structure
 * editor. build reads the in-game pack and the player's selection, and encode writes the entries,
 * capped at MAX_ENTRIES, followed by the two corners. handle stores everything in VRClientCache,
 * derives an axis-aligned box when both corners exist, and refreshes the editor screen on the
 * client.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.structure.StructureEditorScreen;
import com.example.villagerecruits.structures.ingame.InGameStructurePack;
import com.example.villagerecruits.structures.ingame.StructureSelection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Server → client data for the in-game structure editor: the world's captured structures and the player's corners. */
public class S2CStructureEditorData {
    private static final int MAX_ENTRIES = 4096;

    public record Entry(String id, String type, String subtype, List<String> categories, boolean hasNbt, boolean verified) {}

    private final List<Entry> entries;
    /** x, y, z of each corner; null when not marked. */
    private final long[] cornerA, cornerB;

    public S2CStructureEditorData(List<Entry> entries, long[] cornerA, long[] cornerB) {
        this.entries = entries;
        this.cornerA = cornerA;
        this.cornerB = cornerB;
    }

    /**
     * Corner A comes from the selection lookup with false and corner B from the lookup with true.
     * A null subtype is sent as an empty string.
     */
    public static S2CStructureEditorData build(ServerPlayer player) {
        List<Entry> entries = new ArrayList<>();
        for (InGameStructurePack.Entry e : InGameStructurePack.list(player.m_20194_()).values()) {
            entries.add(new Entry(e.id(), e.type(), e.subtype() == null ? "" : e.subtype(),
                    List.copyOf(e.categories()), e.hasNbt(), e.verified()));
        }
        return new S2CStructureEditorData(entries,
                xyz(StructureSelection.corner(player.m_20148_(), false)),
                xyz(StructureSelection.corner(player.m_20148_(), true)));
    }

    public static void send(ServerPlayer player) {
        VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), build(player));
    }

    /**
     * A null position stays null, so writeCorner can send it as absent instead of as three
     * numbers.
     */
    private static long[] xyz(BlockPos pos) {
        return pos == null ? null : new long[]{pos.m_123341_(), pos.m_123342_(), pos.m_123343_()};
    }

    private static void writeCorner(FriendlyByteBuf buf, long[] c) {
        // Each corner goes on the wire as a presence flag, followed by three longs only when it is
        // present, and readCorner reads it back the same way.
        buf.writeBoolean(c != null);
        if (c != null) for (long v : c) buf.writeLong(v);
    }

    private static long[] readCorner(FriendlyByteBuf buf) {
        return buf.readBoolean() ? new long[]{buf.readLong(), buf.readLong(), buf.readLong()} : null;
    }

    public void encode(FriendlyByteBuf buf) {
        // This is clamped exactly as in S2CMerchantData, so the count matches the entries the loop
        // writes.
        buf.m_130130_(Math.min(entries.size(), MAX_ENTRIES));
        int written = 0;
        for (Entry e : entries) {
            if (written++ >= MAX_ENTRIES) break;
            buf.m_130070_(e.id());
            buf.m_130070_(e.type());
            buf.m_130070_(e.subtype());
            buf.m_130130_(e.categories().size());
            for (String c : e.categories()) buf.m_130070_(c);
            buf.writeBoolean(e.hasNbt());
            buf.writeBoolean(e.verified());
        }
        // The corners follow all entries, and decode reads them only after its entry loop.
        writeCorner(buf, cornerA);
        writeCorner(buf, cornerB);
    }

    public static S2CStructureEditorData decode(FriendlyByteBuf buf) {
        int n = Math.min(MAX_ENTRIES, Math.max(0, buf.m_130242_()));
        List<Entry> entries = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Within one declaration the initialisers run in order, which keeps id, type and
            // subtype in encode's order.
            String id = buf.m_130277_(), type = buf.m_130277_(), subtype = buf.m_130277_();
            // decode keeps at most 256 categories per entry, and a negative count reads none.
            int cn = Math.min(256, Math.max(0, buf.m_130242_()));
            List<String> cats = new ArrayList<>();
            for (int c = 0; c < cn; c++) cats.add(buf.m_130277_());
            entries.add(new Entry(id, type, subtype, cats, buf.readBoolean(), buf.readBoolean()));
        }
        // The two readCorner calls run left to right, so the first becomes cornerA.
        return new S2CStructureEditorData(entries, readCorner(buf), readCorner(buf));
    }

    public static void handle(S2CStructureEditorData msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            VRClientCache.structureDrafts = msg.entries;
            VRClientCache.structureCornerA = msg.cornerA;
            VRClientCache.structureCornerB = msg.cornerB;
            // The box is taken per axis. For example, A=(10,64,-5) and B=(2,70,3) give min
            // (2,64,-5) and max (10,70,3).
            if (msg.cornerA != null && msg.cornerB != null) {
                long[] min = new long[3], max = new long[3];
                for (int i = 0; i < 3; i++) {
                    min[i] = Math.min(msg.cornerA[i], msg.cornerB[i]);
                    max[i] = Math.max(msg.cornerA[i], msg.cornerB[i]);
                }
                VRClientCache.structureBoxMin = min;
                VRClientCache.structureBoxMax = max;
            } else {
                // If either corner is missing, any earlier box is cleared rather than left in
                // place.
                VRClientCache.structureBoxMin = VRClientCache.structureBoxMax = null;
            }
            VRClientCache.hasStructureEditor = true;
            // refresh runs only after every cache field above has been updated.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> StructureEditorScreen::refresh);
        });
        ctx.setPacketHandled(true);
    }
}
