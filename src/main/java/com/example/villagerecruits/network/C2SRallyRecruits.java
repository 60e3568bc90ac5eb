/*
 * Sends a set of recruit group UUIDs to the server, which asks RecruitRallyManager to rally the
 * sender's recruits in those groups. encode writes the count, then each UUID. decode reads the
 * count, clamps it to between 0 and 256, and collects that many UUIDs into a HashSet, so
 * duplicates collapse.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.rally.RecruitRallyManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: rally the player's recruits of the chosen groups to them. */
public class C2SRallyRecruits {
    private final Set<UUID> groups;

    public C2SRallyRecruits(Set<UUID> groups) {
        // Null becomes an empty immutable set, so encode writes a count of 0.
        this.groups = groups == null ? Set.of() : groups;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(groups.size());
        for (UUID g : groups) buf.m_130077_(g);
    }

    public static C2SRallyRecruits decode(FriendlyByteBuf buf) {
        // A count above 256 reads only the first 256 UUIDs, and a negative count reads none.
        int n = Math.min(256, Math.max(0, buf.m_130242_()));
        Set<UUID> groups = new HashSet<>();
        for (int i = 0; i < n; i++) groups.add(buf.m_130259_());
        return new C2SRallyRecruits(groups);
    }

    public static void handle(C2SRallyRecruits msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            // A missing sender is skipped, and the manager receives the sender together with the
            // decoded groups.
            if (sp != null) RecruitRallyManager.request(sp, msg.groups);
        });
        ctx.setPacketHandled(true);
    }
}
