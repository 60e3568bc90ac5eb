/*
 * Answers a client request for one abstract-mode battle by its UUID, sending back
 * S2CAbstractBattleData built from that battle and the player's level. If no active, unfinished,
 * abstract battle has that id, no reply is sent.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record C2SRequestAbstractBattle(UUID id) {
    public static void encode(C2SRequestAbstractBattle msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.id);
    }

    public static C2SRequestAbstractBattle decode(FriendlyByteBuf buf) {
        return new C2SRequestAbstractBattle(buf.m_130259_());
    }

    public static void handle(C2SRequestAbstractBattle msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // ACTIVE is filled only after this call, so it has to run before the loop.
            BattleData.ensureLoaded(player.m_284548_());
            for (Battle battle : BattleData.ACTIVE) {
                // Null entries, finished battles and battles not in abstract mode are skipped even
                // when their id matches.
                if (battle == null || battle.isOver() || !battle.abstractMode || !battle.id.equals(msg.id)) continue;
                VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), S2CAbstractBattleData.from(battle, player.m_284548_(), player.m_284548_().m_46467_()));
                // Only the first match is answered; the loop stops here.
                return;
            }
        });
        ctx.setPacketHandled(true);
    }
}
