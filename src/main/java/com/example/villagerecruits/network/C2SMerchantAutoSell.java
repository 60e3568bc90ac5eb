/*
 * Sends a resource key, an on/off flag and a sell threshold from the merchant screen and stores
 * them for the sender's faction. The fields travel in the order key, flag, threshold, so encode
 * and decode must change together. handle runs on the server thread. It returns silently unless
 * the sender is a team leader with a faction. Otherwise it passes the three values to
 * MerchantData.setAutoSell and then resends the merchant data, so the screen shows what was
 * stored.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Merchant screen → the leader switches the automatic sale of a resource on or off, with its sell threshold. */
public class C2SMerchantAutoSell {
    private final String key;
    private final boolean enabled;
    private final int threshold;

    public C2SMerchantAutoSell(String key, boolean enabled, int threshold) {
        this.key = key;
        this.enabled = enabled;
        this.threshold = threshold;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(key);
        buf.writeBoolean(enabled);
        buf.writeInt(threshold);
    }

    public static C2SMerchantAutoSell decode(FriendlyByteBuf buf) {
        return new C2SMerchantAutoSell(buf.m_130277_(), buf.readBoolean(), buf.readInt());
    }

    public static void handle(C2SMerchantAutoSell msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();
            // A non-leader gets no reply at all, not even a refreshed screen.
            if (!VRQueries.isTeamLeader(sp)) return;
            VillageFaction faction = VillageFactionManager.getFactionForPlayer(sp);
            if (faction == null) return;
            // The threshold is passed as received, including zero or negative values; how those
            // act is left to MerchantData.
            MerchantData.setAutoSell(level, faction.id, msg.key, msg.enabled, msg.threshold);
            S2CMerchantData.send(sp, level, faction);
        });
        ctx.setPacketHandled(true);
    }
}
