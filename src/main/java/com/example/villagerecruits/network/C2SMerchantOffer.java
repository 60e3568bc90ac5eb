/*
 * Lets a team leader, with one flag, add a resource key to the faction's extra traded resources
 * and open it for sale, or remove it and close it. The key is written before the flag, and decode
 * reads them in that order. handle runs on the server thread. It returns silently unless the
 * sender is a leader with a faction, then writes the flag to both MerchantData settings and
 * resends the merchant data.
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

/** Merchant screen → the leader adds a resource to, or removes it from, what the village trades beyond the built-in list, and offers it for sale or not. */
public class C2SMerchantOffer {
    private final String key;
    private final boolean offered;

    public C2SMerchantOffer(String key, boolean offered) {
        this.key = key;
        this.offered = offered;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(key);
        buf.writeBoolean(offered);
    }

    public static C2SMerchantOffer decode(FriendlyByteBuf buf) {
        return new C2SMerchantOffer(buf.m_130277_(), buf.readBoolean());
    }

    public static void handle(C2SMerchantOffer msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();
            // A non-leader or a player without a faction is ignored without any reply.
            if (!VRQueries.isTeamLeader(sp)) return;
            VillageFaction faction = VillageFactionManager.getFactionForPlayer(sp);
            if (faction == null) return;
            // Both calls always get the same value, so through this packet the extra-resource mark
            // and the shop switch for a key change together.
            MerchantData.setExtraResource(level, faction.id, msg.key, msg.offered);
            MerchantData.setShopEnabled(level, faction.id, msg.key, msg.offered);
            S2CMerchantData.send(sp, level, faction);
        });
        ctx.setPacketHandled(true);
    }
}
