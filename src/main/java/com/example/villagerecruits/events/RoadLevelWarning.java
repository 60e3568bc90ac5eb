package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * On login, tells operators when the road settings still hold the older values
 * (bare one-block ledges instead of stairs, or the periodic side ramps) and
 * points them to /vrfixroadlevel.
 */
public class RoadLevelWarning {

    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!player.m_20310_(2)) return; // the fix is a server-admin concern
        boolean ledges = !VRConfig.COMMON.ROAD_STEP_STAIRS.get();
        boolean sideRamps = VRConfig.COMMON.ROAD_SIDE_SAFETY_STAIRS.get();
        if (!ledges && !sideRamps) return;
        player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] Road settings from an older version: "
                        + (ledges ? "stepStairs=false (bare ledges)" : "")
                        + (ledges && sideRamps ? ", " : "")
                        + (sideRamps ? "sideSafetyStairs=true (side ramps)" : ""))
                .m_130940_(ChatFormatting.GOLD));
        player.m_213846_(Component.m_237113_("  [/vrfixroadlevel]")
                .m_130938_(style -> style
                        .m_131140_(ChatFormatting.AQUA)
                        .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/vrfixroadlevel"))));
    }
}
