/*
 * Ships the wiki entry list to one player and, on receipt, replaces WikiRegistry's contents with
 * it, opening WikiScreen on the client when requested. send fills the registry with the built-in
 * entries if it is empty. It then swaps the shared champions page for the player's own name dex
 * page and sends the result to that player only.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.wiki.WikiScreen;
import com.example.villagerecruits.namedex.NameDexPage;
import com.example.villagerecruits.wiki.WikiBuiltins;
import com.example.villagerecruits.wiki.WikiEntry;
import com.example.villagerecruits.wiki.WikiRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class S2CWikiData {
    private final List<WikiEntry> entries;
    private final boolean open;

    public S2CWikiData(List<WikiEntry> entries, boolean open) {
        // A null list becomes empty, so encode can always call size() and iterate.
        this.entries = entries == null ? new ArrayList<>() : entries;
        this.open = open;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
        buf.m_130130_(entries.size());
        for (WikiEntry e : entries) e.write(buf);
    }

    public static S2CWikiData decode(FriendlyByteBuf buf) {
        boolean open = buf.readBoolean();
        // The claimed count is floored at 0 and capped by the readable bytes. For example, a count
        // of 1000000 with 500 bytes left presizes the list for only 500.
        int n = Math.min(Math.max(0, buf.m_130242_()), buf.readableBytes());
        List<WikiEntry> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(WikiEntry.read(buf));
        return new S2CWikiData(out, open);
    }

    public static void handle(S2CWikiData msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Clearing first ensures entries missing from this packet do not linger after the
            // puts. This runs on the main thread via enqueueWork, outside the client-only block.
            WikiRegistry.clear();
            for (WikiEntry e : msg.entries) WikiRegistry.put(e);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                if (msg.open) WikiScreen.openNow();
            });
        });
        ctx.get().setPacketHandled(true);
    }

    public static void send(ServerPlayer player, boolean open) {
        // A null player is ignored and nothing is sent.
        if (player == null) return;
        // Built-ins are registered only when the registry holds nothing at all.
        if (WikiRegistry.all().isEmpty()) WikiBuiltins.register();
        List<WikiEntry> entries = new ArrayList<>(WikiRegistry.all());
        // The registered champions page is dropped; the player's own name dex page is sent instead.
        entries.removeIf(entry -> entry != null && "village_recruits:champions".equals(entry.id));
        // The player's page is appended after all registered entries.
        entries.add(NameDexPage.forPlayer(player));
        VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new S2CWikiData(entries, open));
    }
}
