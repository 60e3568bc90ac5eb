/*
 * Empty client-to-server request that the server answers with the tech data for the sender's
 * viewer id, built by VRQueries.buildTech. C2STechAction ends by sending the same packet, so the
 * screen can refresh either way.
 */
package com.example.villagerecruits.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Leader panel → asks for the viewer faction's tech tree, research and stock. */
public class C2SRequestTech {

    public C2SRequestTech() {}

    public void encode(FriendlyByteBuf buf) {}

    public static C2SRequestTech decode(FriendlyByteBuf buf) {
        return new C2SRequestTech();
    }

    public static void handle(C2SRequestTech msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            // No sender, no reply.
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();
            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), VRQueries.buildTech(level, VRQueries.viewerId(sp)));
        });
        ctx.setPacketHandled(true);
    }
}
