package com.example.villagerecruits.commands;

import com.example.villagerecruits.config.VRConfig;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * /vrfixexpansiondist — sets minDistanceFromOtherCenters back to its current default (at 240 or
 * less grown villages overlap; see ExpansionDistanceWarning) and saves the config file.
 */
public final class VrFixExpansionDistCommand {

    private VrFixExpansionDistCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrfixexpansiondist")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> {
                    int was = VRConfig.COMMON.EXPANSION_MIN_DISTANCE.get();
                    VRConfig.COMMON.EXPANSION_MIN_DISTANCE.set(VRConfig.COMMON.EXPANSION_MIN_DISTANCE.getDefault());
                    VRConfig.COMMON.EXPANSION_MIN_DISTANCE.save();
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "§aminDistanceFromOtherCenters: " + was + " → "
                                    + VRConfig.COMMON.EXPANSION_MIN_DISTANCE.get()
                                    + " §7(saved to the config file)"), true);
                    return 1;
                }));
    }
}
