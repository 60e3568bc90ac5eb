/*
 * Carries a technology key and a starter flag from the tech screen. The handler resolves the
 * sender's faction and the technology. A team leader either takes it as the starter or starts
 * research, and if the start is refused the leader is told the reason from TechManager.whyNot. A
 * non-leader in a faction that is not an AI village faction files a research request instead, but
 * only for a normal, non-starter action. In every case, even when the faction or key is unknown,
 * the tech tree is rebuilt and sent back.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.technology.ResearchRequests;
import com.example.villagerecruits.technology.StarterTech;
import com.example.villagerecruits.technology.TechManager;
import com.example.villagerecruits.technology.Technology;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Tech screen → the leader starts research of a technology (told why not when it may not start), or takes it as
 * the free starter; a member of a player faction who may not start research asks for it instead, his faction's
 * request to the village steward. The tree is sent back.
 */
public class C2STechAction {
    private final String key;
    private final boolean starter;

    /**
     * A null key becomes empty; if byKey then finds no technology, neither branch acts, but the
     * tree is still resent.
     */
    public C2STechAction(String key, boolean starter) {
        this.key = key == null ? "" : key;
        this.starter = starter;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(key);
        buf.writeBoolean(starter);
    }

    public static C2STechAction decode(FriendlyByteBuf buf) {
        return new C2STechAction(buf.m_130277_(), buf.readBoolean());
    }

    public static void handle(C2STechAction msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();
            VillageFaction faction = VillageFactionManager.getFactionForPlayer(sp);
            Technology tech = Technology.byKey(msg.key);
            // A leader acts directly, and the starter flag picks between the free starter and
            // normal research.
            if (faction != null && tech != null && VRQueries.isTeamLeader(sp)) {
                if (msg.starter) StarterTech.take(level, faction, tech);
                else if (!TechManager.start(level, faction, tech)) {
                    String why = TechManager.whyNot(faction, tech);
                    // §c and §7 are Minecraft's chat formatting codes for red and grey text.
                    sp.m_213846_(Component.m_237113_("§c" + tech.display + " cannot start: "
                            + (why != null ? why : "not enough materials") + "."));
                }
            } else if (faction != null && tech != null && !msg.starter && !VillageFactionManager.isAiVillageFaction(faction.id)) {
                // The request is filed under the faction id, so it stands for the whole faction
                // rather than for this player.
                ResearchRequests.request(faction.id, tech);
                sp.m_213846_(Component.m_237113_("§7You asked for " + tech.display
                        + ": the village leader starts it when a slot is free."));
            }
            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), VRQueries.buildTech(level, VRQueries.viewerId(sp)));
        });
        ctx.setPacketHandled(true);
    }
}
