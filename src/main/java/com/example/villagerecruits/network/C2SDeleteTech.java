/*
 * Carries a technology draft id from the tech editor to the server and deletes that draft for an
 * operator. The id string is the packet's only content. handle runs on the server thread, checks
 * the sender, hands the removal to InGameTechPack.delete and reports the outcome through an editor
 * result message. When a draft was removed, an updated tech editor data packet follows to the same
 * player.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.technology.datapack.InGameTechPack;

import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Tech editor → removes a technology draft from the world's datapack. Operators only. */
public class C2SDeleteTech {
    /**
     * Null is stored as an empty string, so encode never has to write null.
     */
    private final String id;

    public C2SDeleteTech(String id) {
        this.id = id == null ? "" : id;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(id);
    }

    public static C2SDeleteTech decode(FriendlyByteBuf buf) {
        return new C2SDeleteTech(buf.m_130277_());
    }

    public static void handle(C2SDeleteTech msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            // The check with argument 2 gates the whole handler; a sender who fails it only gets
            // the refusal result.
            if (!sp.m_20310_(2)) {
                S2CEditorResult.send(sp, false, List.of("Only an operator can delete technologies."));
                return;
            }
            boolean removed;
            try {
                // Whether the id names an existing draft is decided by InGameTechPack.delete; a
                // false result becomes the "No technology" reply rather than an error.
                removed = InGameTechPack.delete(sp.m_20194_(), msg.id);
            } catch (IOException e) {
                // An I/O failure ends the handler before any refresh is sent, and the exception's
                // message is passed on to the client.
                S2CEditorResult.send(sp, false, List.of("Could not delete " + msg.id + ": " + e.getMessage()));
                return;
            }
            S2CEditorResult.send(sp, removed, List.of(removed ? "Deleted " + msg.id + "." : "No technology " + msg.id + " to delete."));
            if (removed) VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), S2CTechEditorData.build(sp.m_20194_(), false));
        });
        ctx.setPacketHandled(true);
    }
}
