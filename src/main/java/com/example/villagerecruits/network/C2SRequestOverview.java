/*
 * Empty client-to-server request that gets two answers, sent in this order to the sender alone:
 * the overview counters built for the sender's viewer id, then the map markers. The markers are
 * built from the player object itself, not from the viewer id, so they can depend on where the
 * player is.
 */
package com.example.villagerecruits.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Map / leader panel → asks for the viewer's overview counters and the visible map markers. */
public class C2SRequestOverview {

    public C2SRequestOverview() {}

    public void encode(FriendlyByteBuf buf) {}

    public static C2SRequestOverview decode(FriendlyByteBuf buf) {
        return new C2SRequestOverview();
    }

    public static void handle(C2SRequestOverview msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            // A missing sender means the request is ignored and neither packet is sent.
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();
            String viewerId = VRQueries.viewerId(sp);
            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), VRQueries.buildOverview(level, viewerId));
            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), VRQueries.buildMarkers(level, sp));
        });
        ctx.setPacketHandled(true);
    }
}
