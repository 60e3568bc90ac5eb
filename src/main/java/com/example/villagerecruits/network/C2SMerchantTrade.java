/*
 * Asks the server for the merchant screen's data. The packet has no fields, so encode writes
 * nothing and decode only builds a new instance. handle runs on the server thread and sends the
 * merchant data for the sender's faction to any member, without a leader check. It does nothing
 * when the sender has no faction.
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

/** Merchant screen → asks for the faction's shop; any member may look. */
public class C2SMerchantTrade {

    public C2SMerchantTrade() {

    }

    public void encode(FriendlyByteBuf buf) {

    }

    public static C2SMerchantTrade decode(FriendlyByteBuf buf) {
        return new C2SMerchantTrade();
    }

    public static void handle(C2SMerchantTrade msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();
            VillageFaction faction = VillageFactionManager.getFactionForPlayer(sp);
            if (faction == null) return;
            // This is the same refresh every merchant setting packet ends with, so the screen gets
            // one data format whether it asked or changed something.
            S2CMerchantData.send(sp, level, faction);
        });
        ctx.setPacketHandled(true);
    }
}
