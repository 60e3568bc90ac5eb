/*
 * Lets a team leader set a standing stock order for a finished good, keyed by item id, across the
 * faction. The key is written before the amount, and decode reads them in that order. handle runs
 * on the server thread. It returns silently unless the sender is a leader with a faction, then
 * stores the order through MerchantData.setOrder and resends the merchant data.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Merchant screen → the leader orders his villages to keep {@code amount} of a finished good (item id) in stock; 0 cancels. */
public class C2SMerchantOrder {
    private final String key;
    private final int amount;

    public C2SMerchantOrder(String key, int amount) {
        this.key = key;
        this.amount = amount;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(key);
        buf.writeInt(amount);
    }

    public static C2SMerchantOrder decode(FriendlyByteBuf buf) {
        return new C2SMerchantOrder(buf.m_130277_(), buf.readInt());
    }

    public static void handle(C2SMerchantOrder msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();
            if (!VRQueries.isTeamLeader(sp)) return;
            VillageFaction faction = VillageFactionManager.getFactionForPlayer(sp);
            if (faction == null) return;
            // The amount is passed unchanged, including zero or negative values; what each one
            // means is decided by MerchantData.setOrder.
            MerchantData.setOrder(level, faction.id, msg.key, msg.amount);
            S2CMerchantData.send(sp, level, faction);
        });
        ctx.setPacketHandled(true);
    }
}
