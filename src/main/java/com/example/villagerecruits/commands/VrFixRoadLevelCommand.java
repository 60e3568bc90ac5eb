package com.example.villagerecruits.commands;

import com.example.villagerecruits.config.VRConfig;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * /vrfixroadlevel — puts the road settings of an older version (stepStairs=false,
 * sideSafetyStairs=true; see RoadLevelWarning) back to their defaults and saves the config file.
 */
public final class VrFixRoadLevelCommand {

    private VrFixRoadLevelCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrfixroadlevel")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> {
                    VRConfig.COMMON.ROAD_STEP_STAIRS.set(VRConfig.COMMON.ROAD_STEP_STAIRS.getDefault());
                    VRConfig.COMMON.ROAD_STEP_STAIRS.save();
                    VRConfig.COMMON.ROAD_SIDE_SAFETY_STAIRS.set(VRConfig.COMMON.ROAD_SIDE_SAFETY_STAIRS.getDefault());
                    VRConfig.COMMON.ROAD_SIDE_SAFETY_STAIRS.save();
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "§aRoad settings: stepStairs=" + VRConfig.COMMON.ROAD_STEP_STAIRS.get()
                                    + ", sideSafetyStairs=" + VRConfig.COMMON.ROAD_SIDE_SAFETY_STAIRS.get()
                                    + " §7(saved to the config file)"), true);
                    return 1;
                }));
    }
}
