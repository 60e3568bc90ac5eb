/*
 * Encodes a music kind as two bytes: a format tag, then the kind's id, with 0 written for a null
 * kind. decode returns a null kind for any other tag. handle forwards the result to
 * VRMusicClient.setState on the client, so null can reach it.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.sound.VRMusicClient;
import com.example.villagerecruits.music.MusicKind;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * BGM の状態をサーバからプレイヤーへ送る。
 *
 * <p>サーバは {@link MusicKind} だけを伝え、クライアント側がそれを {@code VRMusicClient} に渡す。
 */
public class S2CMusicState {

    private static final byte FORMAT = 1;

    private final MusicKind kind;

    public S2CMusicState(MusicKind kind) {
        this.kind = kind;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(FORMAT);
        // What id 0 turns back into on receipt is decided by MusicKind.byId.
        buf.writeByte(kind == null ? 0 : kind.id());
    }

    public static S2CMusicState decode(FriendlyByteBuf buf) {
        byte format = buf.readByte();
        if (format != FORMAT) {
            // 形式の違うパケットは種類なしとして扱う。
            return new S2CMusicState(null);
        }
        return new S2CMusicState(MusicKind.byId(buf.readByte()));
    }

    public static void handle(S2CMusicState msg, Supplier<NetworkEvent.Context> ctx) {
        // Read into a local before queuing, so the task captures only the kind and not the
        // message.
        final MusicKind kind = msg.kind;
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> VRMusicClient.setState(kind)));
        ctx.get().setPacketHandled(true);
    }

    /** 指定プレイヤーへの配信。null は無視する。 */
    public static void send(ServerPlayer player, MusicKind kind) {
        if (player == null) return;
        VRNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new S2CMusicState(kind));
    }
}
