// Part of the Recruits stand-in (no counterpart by this name): the faction screen's "Create" sent to the server. There
// the name becomes a new faction (its id the name in lower case, spaces as '_') with the sender as its leader and first
// member, and a vanilla team of that id which he joins, as Recruits ties its factions to teams; refused when the name
// is empty or taken.
package com.talhanation.recruits.network;

import java.util.function.Supplier;

import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsFaction;
import com.talhanation.recruits.world.RecruitsFactionManager;
import com.talhanation.recruits.world.RecruitsPlayerInfo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.network.NetworkEvent;

public class MessageCreateFaction {
    private final String name;

    public MessageCreateFaction(String name) {
        this.name = name == null ? "" : name.strip();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(name);
    }

    public static MessageCreateFaction decode(FriendlyByteBuf buf) {
        return new MessageCreateFaction(buf.m_130136_(32));
    }

    public static void handle(MessageCreateFaction msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) msg.create(player);
        });
        ctx.setPacketHandled(true);
    }

    private void create(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        RecruitsFactionManager factions = FactionEvents.recruitsFactionManager;
        String id = name.toLowerCase().replace(' ', '_');
        Scoreboard board = level.m_6188_();
        if (id.isEmpty() || factions.getFactionByStringID(id) != null || board.m_83489_(id) != null) {
            player.m_213846_(Component.m_237113_(id.isEmpty() ? "Name your faction first." : "The name " + name + " is taken."));
            return;
        }
        PlayerTeam team = board.m_83492_(id);
        team.m_83353_(Component.m_237113_(name));
        board.m_6546_(player.m_6302_(), team);
        factions.addTeam(id, name, player.m_20148_(), player.m_6302_(), null, (byte) 0, null);
        RecruitsFaction faction = factions.getFactionByStringID(id);
        faction.addMember(new RecruitsPlayerInfo(player.m_20148_(), player.m_6302_(), faction));
        factions.save(level);
        player.m_213846_(Component.m_237113_("You founded the faction " + name + " and lead it."));
    }
}
