package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * On login, tells operators when animalHardCap still stands at the old default
 * of 12 or above: penned animals are exempt from the wild cull, so this cap is
 * the only bound on them.
 */
public class AnimalCapWarning {

    private static final int OLD_DEFAULT = 12;

    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!player.m_20310_(2)) return; // the fix is a server-admin concern
        int cap = VRConfig.COMMON.ANIMAL_HARD_CAP.get();
        if (cap < OLD_DEFAULT) return;
        player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] animalHardCap is " + cap + " (old default " + OLD_DEFAULT
                        + "): every pen may hold that many animals, and penned animals are never culled "
                        + "otherwise. The default is now 6 - lower it for TPS.")
                .m_130940_(ChatFormatting.GOLD));
    }
}
