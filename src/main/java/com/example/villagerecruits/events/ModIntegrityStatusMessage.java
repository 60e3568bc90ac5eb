/*
 * On each login, every player gets a green line when ModIntegrityCheck passes or a red failure
 * line when it does not; after a failure, only players at permission level 2 also get one red line
 * per problem it reports.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.util.ModIntegrityCheck;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * On login, tells the player whether this mod's build passed its integrity check;
 * operators also get the list of what is wrong.
 */
public class ModIntegrityStatusMessage {

    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (ModIntegrityCheck.passed()) {
            player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] Integrity check passed"
            ).m_130940_(ChatFormatting.GREEN));
            return;
        }
        // The failure line is sent before the permission check, so every player learns the build
        // is incomplete, while the problem details go only to operators.
        player.m_213846_(Component.m_237113_(
            "[VillageRecruits Addon] Integrity check FAILED: this build of the mod is incomplete"
        ).m_130940_(ChatFormatting.RED));
        if (!player.m_20310_(2)) return;
        for (String problem : ModIntegrityCheck.problems()) {
            player.m_213846_(Component.m_237113_("  - " + problem).m_130940_(ChatFormatting.RED));
        }
    }
}
