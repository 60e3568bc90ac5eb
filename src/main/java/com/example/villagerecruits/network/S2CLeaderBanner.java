/*
 * Tells the client to show or hide the leader banner of one entity. Each message adds its entity
 * id to, or removes it from, a set kept on the client, so the set holds exactly those ids whose
 * latest message said show.
 */
package com.example.villagerecruits.network;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: show or hide the leader banner of the recruit with this entity id. */
public class S2CLeaderBanner {
    /** Entity ids whose banner the client shows. */
    private static final Set<Integer> SHOWN = ConcurrentHashMap.newKeySet();

    /**
     * The client-side entity id under which the set stores the banner state.
     */
    private final int entityId;
    private final boolean show;

    /**
     * show is true to add the id to the shown set and false to remove it.
     */
    public S2CLeaderBanner(int entityId, boolean show) {
        this.entityId = entityId;
        this.show = show;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.writeBoolean(show);
    }

    public static S2CLeaderBanner decode(FriendlyByteBuf buf) {
        return new S2CLeaderBanner(buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(S2CLeaderBanner msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            // Adding and removing are idempotent, so a repeated show or hide changes nothing.
            if (msg.show) SHOWN.add(msg.entityId);
            else SHOWN.remove(msg.entityId);
        });
        ctx.setPacketHandled(true);
    }
}
