/*
 * Carries a faction's merchant shop from server to client. build gathers one Row per tradeable
 * resource plus the faction's spendable emerald total, and send pushes that to a single player.
 * encode and decode mirror each other field for field, and handle stores the result in latest and
 * then hands it to the merchant screen on the client.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.merchant.MerchantScreen;
import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.economy.merchant.MerchantPricing;
import com.example.villagerecruits.economy.merchant.MerchantResources;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.faction.VillageFaction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Server → client: the faction's merchant shop, per tradeable resource, and the emeralds its merchants hold. */
public class S2CMerchantData {
    /**
     * Both encode and decode clamp the row count to this, so a shop with 1500 rows sends only its
     * first 1024 and the count on the wire still matches the rows written.
     */
    private static final int MAX_ROWS = 1024;

    /** {@code price}/{@code sellPrice} are units per emerald; {@code sellPrice} is what the shop sells at now, CLOSED when it does not sell. */
    public record Row(String key, String display, int price, int sellPrice, int reserve, boolean shopEnabled) {}

    public final int emeralds;
    public final List<Row> rows;

    /** The last shop the client received; null until one arrives. */
    public static volatile S2CMerchantData latest = null;

    public S2CMerchantData(int emeralds, List<Row> rows) {
        this.emeralds = emeralds;
        this.rows = rows;
    }

    public static S2CMerchantData build(ServerLevel level, VillageFaction faction) {
        List<Row> rows = new ArrayList<>();
        for (MerchantResources.Res r : MerchantResources.tradeablesFor(level, faction)) {
            // A null display falls back to the key, so encode never has to write a null string.
            rows.add(new Row(r.key, r.display == null ? r.key : r.display,
                    MerchantData.priceFor(level, faction.id, r.key),
                    MerchantPricing.sellUnitsPerEmerald(level, faction, r, MerchantPricing.currentStock(faction, r)),
                    MerchantData.reserveFor(faction.id, r.key), MerchantData.shopEnabled(faction.id, r.key)));
        }
        return new S2CMerchantData(VillageMerchantManager.loadedSpendableEmeralds(level, faction), rows);
    }

    public static void send(ServerPlayer sp, ServerLevel level, VillageFaction faction) {
        VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), build(level, faction));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(emeralds);
        // The count is clamped before the loop so it equals the number of rows actually written,
        // which is the number decode will read.
        buf.m_130130_(Math.min(rows.size(), MAX_ROWS));
        int written = 0;
        for (Row r : rows) {
            // The check runs before the increment, so rows 0 to 1023 are written and the 1025th
            // row stops the loop.
            if (written++ >= MAX_ROWS) break;
            buf.m_130070_(r.key());
            buf.m_130070_(r.display());
            buf.writeInt(r.price());
            buf.writeInt(r.sellPrice());
            buf.writeInt(r.reserve());
            buf.writeBoolean(r.shopEnabled());
        }
    }

    public static S2CMerchantData decode(FriendlyByteBuf buf) {
        int emeralds = buf.readInt();
        // A negative count becomes 0 and anything above MAX_ROWS becomes MAX_ROWS, which also
        // bounds the list's initial capacity.
        int n = Math.min(MAX_ROWS, Math.max(0, buf.m_130242_()));
        List<Row> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates arguments left to right, so the reads follow encode's order: key,
            // display, price, sellPrice, reserve, shopEnabled.
            rows.add(new Row(buf.m_130277_(), buf.m_130277_(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readBoolean()));
        }
        return new S2CMerchantData(emeralds, rows);
    }

    public static void handle(S2CMerchantData msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            // latest is set before the screen is told, so anything reading latest from then on
            // sees the same message the screen got.
            latest = msg;
            // Routing through DistExecutor keeps the client-only screen class from being touched
            // on a dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MerchantScreen.accept(msg));
        });
        ctx.setPacketHandled(true);
    }
}
