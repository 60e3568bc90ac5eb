/*
 * Asks the server for armory contents and replies with S2CArmoryData to the same player. A missing
 * group means normal access through VRQueries.buildArmory, and a present group selects
 * ThaiFlushArmory.build for that group's vault.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.thaiflush.ThaiFlushArmory;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class C2SRequestArmory {

    /** Null for normal access, otherwise the thai group whose vault is opened. */
    private final UUID thaiGroup;

    public C2SRequestArmory() { this(null); }

    public C2SRequestArmory(UUID thaiGroup) {
        this.thaiGroup = thaiGroup;
    }

    public void encode(FriendlyByteBuf buf) {
        // A presence flag comes first because the UUID is written only when it exists; decode
        // reads the flag to decide whether a UUID follows.
        buf.writeBoolean(thaiGroup != null);
        if (thaiGroup != null) buf.m_130077_(thaiGroup);
    }

    public static C2SRequestArmory decode(FriendlyByteBuf buf) {
        return new C2SRequestArmory(buf.readBoolean() ? buf.m_130259_() : null);
    }

    public static void handle(C2SRequestArmory msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();
            // The two sources take different inputs: normal access uses the level and the player,
            // while the vault path uses the player and the group id.
            S2CArmoryData data = msg.thaiGroup == null
                    ? VRQueries.buildArmory(level, sp)
                    : ThaiFlushArmory.build(sp, msg.thaiGroup);
            // The reply is sent on either path without checking what was built.
            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), data);
        });
        ctx.setPacketHandled(true);
    }
}
