package com.example.villagerecruits.commands;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.rebellion.VillageRebellionManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /village_force_rebellion [percent]} - stages a rebellion at the village
 * nearest to you, skipping the score, threshold, garrison and cooldown bars.
 * {@code percent} is the share of the garrison that rebels, leader included;
 * without it, rebellionMaxDefectorFraction (the share a rebellion at the highest
 * score takes) is used.
 */
public final class ForceRebellionCommand {

    private ForceRebellionCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("village_force_rebellion")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> force(ctx.getSource(), VRConfig.COMMON.REBELLION_MAX_DEFECTOR_FRACTION.get()))
                .then(Commands.m_82129_("percent", IntegerArgumentType.integer(0, 100))
                        .executes(ctx -> force(ctx.getSource(),
                                IntegerArgumentType.getInteger(ctx, "percent") / 100.0))));
    }

    private static int force(CommandSourceStack src, double fraction) {
        String result = VillageRebellionManager.forceRebellion(src.m_81372_(),
                BlockPos.m_274446_(src.m_81371_()), fraction);
        src.m_288197_(() -> Component.m_237113_(result), true);
        return 1;
    }
}
