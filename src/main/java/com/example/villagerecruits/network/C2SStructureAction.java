/*
 * Carries an action word and a structure id from the structure editor. For "delete", the id is
 * sanitized, the structure is removed from the world's structure pack, and the outcome is reported
 * through S2CEditorResult. Any other word, such as "refresh", reaches only the last step, which
 * resends the structure editor data.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.structures.ingame.InGameStructurePack;

import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Structure editor → "refresh" resends the editor data, "delete" removes a captured structure. Operators only. */
public class C2SStructureAction {
    private final String action;
    private final String id;

    public C2SStructureAction(String action, String id) {
        this.action = action == null ? "" : action;
        this.id = id == null ? "" : id;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(action);
        buf.m_130070_(id);
    }

    public static C2SStructureAction decode(FriendlyByteBuf buf) {
        return new C2SStructureAction(buf.m_130277_(), buf.m_130277_());
    }

    public static void handle(C2SStructureAction msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            // Senders below permission level 2 are dropped silently, unlike in the save packets,
            // which send an explanation.
            if (sp == null || !sp.m_20310_(2)) return;
            if ("delete".equals(msg.action)) {
                String id = InGameStructurePack.sanitize(msg.id);
                boolean removed;
                String message;
                try {
                    // A rejected id short-circuits to false without touching the pack; a false
                    // result from delete gives the same not-found message.
                    removed = id != null && InGameStructurePack.delete(sp.m_20194_(), id);
                    // The not-found message quotes msg.id as sent, since the sanitized id may be
                    // null.
                    message = removed ? "Deleted " + id + "." : "No structure " + msg.id + " to delete.";
                } catch (IOException e) {
                    removed = false;
                    message = "Could not delete " + id + ": " + e.getMessage();
                }
                // removed doubles as the ok flag, so a missing structure shows up as a failure.
                S2CEditorResult.send(sp, removed, List.of(message));
            }
            S2CStructureEditorData.send(sp);
        });
        ctx.setPacketHandled(true);
    }
}
