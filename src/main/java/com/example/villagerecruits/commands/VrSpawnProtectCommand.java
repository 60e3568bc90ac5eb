package com.example.villagerecruits.commands;

import com.example.villagerecruits.events.MobSpawnProtection;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /vrspawnprotect — rebuilds every village's hostile no-spawn zone now. */
public final class VrSpawnProtectCommand {

    private VrSpawnProtectCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrspawnprotect")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> {
                    int zones = MobSpawnProtection.rebuild(ctx.getSource().m_81372_());
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "§aMob-spawn protection rebuilt: §f" + zones + "§a village zone(s)."), true);
                    return 1;
                }));
    }
}
