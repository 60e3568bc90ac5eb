package com.example.villagerecruits.commands;

import com.example.villagerecruits.network.S2CFactionEditorData;
import com.example.villagerecruits.network.VRNetwork;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.network.PacketDistributor;

/** /vrfaction — opens the special-faction editor (it writes a datapack, so it is the operator's). */
public final class VrFactionCommand {

    private VrFactionCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrfaction")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_230896_();
                    if (player == null) {
                        ctx.getSource().m_81352_(Component.m_237113_("Only a player can open the faction editor."));
                        return 0;
                    }
                    VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                            S2CFactionEditorData.build(ctx.getSource().m_81377_(), true));
                    return 1;
                }));
    }
}
