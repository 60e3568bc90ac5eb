package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * On login, tells operators when minDistanceFromOtherCenters is no more than the
 * 240 blocks at which two fully grown villages (120 blocks each) touch: new
 * villages would build on each other's ground.
 */
public class ExpansionDistanceWarning {

    private static final int TOUCHING = 240;

    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!player.m_20310_(2)) return; // the fix is a server-admin concern
        int distance = VRConfig.COMMON.EXPANSION_MIN_DISTANCE.get();
        if (distance > TOUCHING) return;
        player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] minDistanceFromOtherCenters is " + distance
                        + ": at " + TOUCHING + " or less, grown villages overlap each other. "
                        + "The default is now 320.")
                .m_130940_(ChatFormatting.GOLD));
    }
}
