/*
 * Lets a team leader set how many units of a resource the village buys per emerald. The key is
 * written before the unit count, and decode reads them in that order. handle runs on the server
 * thread. It returns silently unless the sender is a leader with a faction, then stores the value
 * through MerchantData.setPrice and resends the merchant data.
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

/** Merchant screen → the leader sets how many units of a resource the village buys per emerald (0 = the default). */
public class C2SMerchantSetPrice {
    private final String key;
    private final int units;

    public C2SMerchantSetPrice(String key, int units) {
        this.key = key;
        this.units = units;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(key);
        buf.writeInt(units);
    }

    public static C2SMerchantSetPrice decode(FriendlyByteBuf buf) {
        return new C2SMerchantSetPrice(buf.m_130277_(), buf.readInt());
    }

    public static void handle(C2SMerchantSetPrice msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();
            if (!VRQueries.isTeamLeader(sp)) return;
            VillageFaction faction = VillageFactionManager.getFactionForPlayer(sp);
            if (faction == null) return;
            // units is passed without bounds; treating 0 as the default, and any handling of
            // negative values, happens inside MerchantData.setPrice.
            MerchantData.setPrice(level, faction.id, msg.key, msg.units);
            S2CMerchantData.send(sp, level, faction);
        });
        ctx.setPacketHandled(true);
    }
}
