/*
 * Carries a faction id and its JSON draft from the editor to the server, where the draft is stored
 * through InGameFactionPack. Only senders who pass the level-2 permission check may store it. Both
 * strings are checked against the 65536-character limit when written and when read, and null
 * arguments become empty strings at construction. The reply is always an S2CEditorResult, and a
 * successful save is followed by rebuilt faction-editor data.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.special.datapack.InGameFactionPack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Faction editor → writes the draft into the world's datapack. Operators only. */
public class C2SSaveFaction {
    /**
     * Decode must use the same limit as encode, or a draft that encodes could be refused on
     * decode.
     */
    private static final int MAX_JSON = 65536;

    private final String id;
    private final String json;

    public C2SSaveFaction(String id, String json) {
        this.id = id == null ? "" : id;
        this.json = json == null ? "" : json;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(id);
        buf.m_130072_(json, MAX_JSON);
    }

    public static C2SSaveFaction decode(FriendlyByteBuf buf) {
        return new C2SSaveFaction(buf.m_130277_(), buf.m_130136_(MAX_JSON));
    }

    public static void handle(C2SSaveFaction msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            // Anyone below permission level 2 is told so, and nothing is written.
            if (!sp.m_20310_(2)) {
                S2CEditorResult.send(sp, false, List.of("Only an operator can save factions."));
                return;
            }
            MinecraftServer server = sp.m_20194_();
            // The pack answers with what is wrong with the draft; nothing means it was written.
            List<String> saved = new ArrayList<>(List.of("Saved " + InGameFactionPack.fullId(msg.id) + "."));
            List<String> problems = InGameFactionPack.save(server, msg.id, msg.json, saved);
            boolean ok = problems.isEmpty();
            S2CEditorResult.send(sp, ok, ok ? saved : problems);
            // Fresh editor data follows only a successful save; a failed save sends just the
            // problem list.
            if (ok) VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), S2CFactionEditorData.build(server, false));
        });
        ctx.setPacketHandled(true);
    }
}
