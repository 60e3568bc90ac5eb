// Part of the Recruits stand-in (no counterpart by this name): a group's disband sent from the command screen to the
// server. There the sender's group gets its disband context (the disband itself, whether its men keep their team and
// whether the group itself is kept), its men in the world are dismissed at once (the others when they next tick), a
// group not kept is removed, and the player is sent his groups.
package com.talhanation.recruits.network;

import java.util.UUID;
import java.util.function.Supplier;

import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsGroup;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class MessageDisbandGroup {
    private final UUID group;
    private final boolean keepTeam;
    private final boolean keepGroup;

    public MessageDisbandGroup(UUID group, boolean keepTeam, boolean keepGroup) {
        this.group = group;
        this.keepTeam = keepTeam;
        this.keepGroup = keepGroup;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(group);
        buf.writeBoolean(keepTeam);
        buf.writeBoolean(keepGroup);
    }

    public static MessageDisbandGroup decode(FriendlyByteBuf buf) {
        return new MessageDisbandGroup(buf.m_130259_(), buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(MessageDisbandGroup msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) msg.disband(player);
        });
        ctx.setPacketHandled(true);
    }

    private void disband(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        RecruitsGroup g = RecruitEvents.recruitsGroupsManager.getGroup(group);
        if (g == null || !player.m_20148_().equals(g.getPlayerUUID())) return;
        g.setDisbandContext(new RecruitsGroup.DisbandContext(true, keepTeam, keepGroup));
        int dismissed = 0;
        for (UUID id : java.util.List.copyOf(g.members)) {
            if (level.m_8791_(id) instanceof AbstractRecruitEntity r && r.disbandByGroup(g)) dismissed++;
        }
        if (!keepGroup) RecruitEvents.recruitsGroupsManager.removeGroup(group);
        RecruitEvents.recruitsGroupsManager.save(level);
        RecruitEvents.recruitsGroupsManager.broadcastGroupsToPlayer(player);
        player.m_213846_(Component.m_237113_("Disbanded " + g.getName() + ": " + dismissed + " recruit(s) dismissed."));
    }
}
