/*
 * Sets one capture corner of the sender's structure selection, or clears the selection. A presence
 * flag goes before the position on the wire, so a null pos is sent as a single false and decodes
 * back to null. The handler ignores senders below permission level 2, stores the corner against
 * the player's UUID together with the player's current level, and answers each accepted request
 * with fresh editor data.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.structures.ingame.StructureSelection;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Structure editor → marks the first or second capture corner, or clears the selection when pos is null. Operators only. */
public class C2SStructureSelection {
    /**
     * False marks the first corner and true the second, the same way C2SSaveStructure reads them.
     */
    private final boolean second;
    private final BlockPos pos;

    public C2SStructureSelection(boolean second, BlockPos pos) {
        this.second = second;
        this.pos = pos;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(second);
        buf.writeBoolean(pos != null);
        if (pos != null) buf.m_130064_(pos);
    }

    public static C2SStructureSelection decode(FriendlyByteBuf buf) {
        // The flag is read into a local first, which keeps the wire order explicit: second, then
        // presence, then position.
        boolean second = buf.readBoolean();
        return new C2SStructureSelection(second, buf.readBoolean() ? buf.m_130135_() : null);
    }

    public static void handle(C2SStructureSelection msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null || !sp.m_20310_(2)) return;
            // A null position clears the player's selection.
            if (msg.pos == null) StructureSelection.clear(sp.m_20148_());
            else StructureSelection.setCorner(sp.m_20148_(), sp.m_284548_(), msg.second, msg.pos);
            S2CStructureEditorData.send(sp);
        });
        ctx.setPacketHandled(true);
    }
}
