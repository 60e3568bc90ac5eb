package com.example.villagerecruits.network;

import com.example.villagerecruits.client.tanks.FactoryScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the Machinist Foreman's report for a tank factory or hangar.
 * {@code open} is false for a live refresh of a page the player already has.
 */
public class S2CFactoryData {

    /** One report line; {@code tone} is the colour class the page paints, {@code bar} a 0..100 fill or -1. */
    public record Row(String label, String value, int tone, int bar) {}

    public final String title;
    public final List<Row> rows;
    public final boolean open;

    /** The last report the client received; null until one arrives. */
    public static volatile S2CFactoryData latest = null;

    public S2CFactoryData(String title, List<Row> rows) {
        this(title, rows, true);
    }

    public S2CFactoryData(String title, List<Row> rows, boolean open) {
        this.title = title == null ? "" : title;
        this.rows = rows;
        this.open = open;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(title);
        buf.m_130130_(rows.size());
        for (Row r : rows) {
            buf.m_130070_(r.label() == null ? "" : r.label());
            buf.m_130070_(r.value() == null ? "" : r.value());
            buf.m_130130_(r.tone());
            buf.writeInt(r.bar());
        }
        buf.writeBoolean(open);
    }

    public static S2CFactoryData decode(FriendlyByteBuf buf) {
        String title = buf.m_130277_();
        int n = Math.min(Math.max(0, buf.m_130242_()), buf.readableBytes());
        List<Row> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) rows.add(new Row(buf.m_130277_(), buf.m_130277_(), buf.m_130242_(), buf.readInt()));
        return new S2CFactoryData(title, rows, buf.readBoolean());
    }

    public static void handle(S2CFactoryData msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // A live refresh only replaces a page the client already holds.
        ctx.enqueueWork(() -> {
            if (msg.open || latest != null) {
                latest = msg;
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FactoryScreen.accept(msg));
            }
        });
        ctx.setPacketHandled(true);
    }
}
