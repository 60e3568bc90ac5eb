/*
 * Reports the outcome of a structure, faction or tech editor action to the client: an ok flag and
 * message lines. The save and action handlers in this package reply through send. On the client,
 * the handler stores the result in VRClientCache, sets hasSaveResult, and asks the structure
 * editor screen to refresh.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.structure.StructureEditorScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Server → client: the outcome of an editor save or delete, with its messages. */
public class S2CEditorResult {
    private final boolean ok;
    private final List<String> messages;

    public S2CEditorResult(boolean ok, List<String> messages) {
        this.ok = ok;
        // A null list becomes empty so encode can always write a size.
        this.messages = messages == null ? new ArrayList<>() : messages;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(ok);
        // The message count goes before the strings.
        buf.m_130130_(messages.size());
        for (String m : messages) buf.m_130070_(m);
    }

    public static S2CEditorResult decode(FriendlyByteBuf buf) {
        boolean ok = buf.readBoolean();
        // Each string takes at least one byte for its length, so the count cannot exceed the bytes
        // left; a claimed 1,000,000 messages with 40 bytes left sizes the list at 40.
        int n = Math.min(Math.max(0, buf.m_130242_()), buf.readableBytes());
        List<String> messages = new ArrayList<>(n);
        for (int i = 0; i < n; i++) messages.add(buf.m_130277_());
        return new S2CEditorResult(ok, messages);
    }

    public static void handle(S2CEditorResult msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            VRClientCache.saveOk = msg.ok;
            VRClientCache.saveMessages = msg.messages;
            // Flagged only after both result fields are stored.
            VRClientCache.hasSaveResult = true;
            // The refresh runs only on the client side.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> StructureEditorScreen::refresh);
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Package-private, so only the handlers in this package reply through it.
     */
    static void send(ServerPlayer sp, boolean ok, List<String> messages) {
        VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new S2CEditorResult(ok, messages));
    }
}
