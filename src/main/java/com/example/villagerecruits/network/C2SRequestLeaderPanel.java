/*
 * Asks for the leader panel of one of the player's villages near a position picked on the map.
 * encode and decode carry only that position. handle runs on the server thread and returns when
 * the config turns leader interaction off. Otherwise it resolves the position to one of the
 * player's own centers through LeaderPanel.ownCenterNear, builds the panel data and sends it back
 * as S2CLeaderPanelData. A null center or null data ends the request without a reply.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.LeaderPanel;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Asks for the leader panel of one of the player's own villages. The village is
 * re-resolved server-side from the position sent, never trusted as given.
 */
public class C2SRequestLeaderPanel {
    private final BlockPos center;

    /**
     * Private so instances come only from fromMap or decode; a null position is replaced by
     * BlockPos.f_121853_.
     */
    private C2SRequestLeaderPanel(BlockPos center) {
        this.center = center == null ? BlockPos.f_121853_ : center;
    }

    /** The village the player clicked on the map. */
    public static C2SRequestLeaderPanel fromMap(BlockPos center) {
        return new C2SRequestLeaderPanel(center);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(center);
    }

    public static C2SRequestLeaderPanel decode(FriendlyByteBuf buf) {
        return new C2SRequestLeaderPanel(buf.m_130135_());
    }

    public static void handle(C2SRequestLeaderPanel msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            if (!VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) return;
            // The panel is built for the center found here, not for the position that was sent.
            BlockPos center = LeaderPanel.ownCenterNear(sp, msg.center);
            if (center == null) return;
            LeaderPanel.Data data = LeaderPanel.build(sp, center, "");
            if (data == null) return;
            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new S2CLeaderPanelData(data));
        });
        ctx.setPacketHandled(true);
    }
}
