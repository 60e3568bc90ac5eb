/*
 * Carries a faction draft id from the faction editor to the server, which deletes the matching
 * JSON file from the world's in-game faction pack folder for an operator. The single id string is
 * written by encode and read back by decode. handle does the work on the server thread through
 * enqueueWork. When a file was removed, the faction is also unregistered under its full id, and a
 * fresh editor data packet is sent back to the same player. Each request that reaches the deletion
 * step gets an editor result message.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.datapack.InGameWorldPack;
import com.example.villagerecruits.special.SpecialFactionRegistry;
import com.example.villagerecruits.special.datapack.InGameFactionPack;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Faction editor → removes a faction draft from the world's datapack and the registry. Operators only. */
public class C2SDeleteFaction {
    /**
     * Never null: the constructor stores an empty string instead, which fails the id pattern below
     * and so deletes nothing.
     */
    private final String id;

    public C2SDeleteFaction(String id) {
        this.id = id == null ? "" : id;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(id);
    }

    public static C2SDeleteFaction decode(FriendlyByteBuf buf) {
        return new C2SDeleteFaction(buf.m_130277_());
    }

    public static void handle(C2SDeleteFaction msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            // A sender who fails the check with argument 2 gets a refusal result, and nothing is
            // touched.
            if (!sp.m_20310_(2)) {
                S2CEditorResult.send(sp, false, List.of("Only an operator can delete factions."));
                return;
            }
            boolean removed = false;
            // Only ids of 1 to 64 lowercase letters, digits and underscores become a file name, so
            // separators or dots in the id never reach resolve. A non-matching id leaves removed
            // false and gets the "No faction" reply.
            if (msg.id.matches("[a-z0-9_]{1,64}")) {
                try {
                    // deleteIfExists returns false when no file was there, and that is reported as
                    // nothing to delete rather than as an error.
                    removed = Files.deleteIfExists(InGameWorldPack.dataDir(sp.m_20194_(), InGameFactionPack.DIR).resolve(msg.id + ".json"));
                } catch (IOException e) {
                    S2CEditorResult.send(sp, false, List.of("Could not delete " + msg.id + ": " + e.getMessage()));
                    return;
                }
            }
            // The registry entry is dropped only after the file is gone, keyed by the full id
            // built from the short one.
            if (removed) SpecialFactionRegistry.unregister(InGameFactionPack.fullId(msg.id));
            S2CEditorResult.send(sp, removed, List.of(removed ? "Deleted " + msg.id + "." : "No faction " + msg.id + " to delete."));
            // The refreshed editor list follows the result message and is pushed only when
            // something was actually deleted.
            if (removed) VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), S2CFactionEditorData.build(sp.m_20194_(), false));
        });
        ctx.setPacketHandled(true);
    }
}
