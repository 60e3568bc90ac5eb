package com.example.villagerecruits.events;

import com.example.villagerecruits.structures.ingame.InGameStructurePack;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * On login, tells operators how many structures of the world's data pack are not
 * verified yet: villages never build them until they are. Points to /vrtest.
 */
public class DatapackVerificationWarning {

    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!player.m_20310_(2)) return;

        int unverified = 0;
        try {
            for (InGameStructurePack.Entry e : InGameStructurePack.list(player.m_20194_()).values()) {
                if (e.hasNbt() && !e.verified()) unverified++;
            }
        } catch (RuntimeException ignored) {
            return; // never crash a login over a diagnostic
        }
        if (unverified == 0) return;

        player.m_213846_(Component.m_237113_("[VillageRecruits Addon] " + unverified
                + " structure(s) of this world's data pack are not verified yet; villages will not build them.")
                .m_130940_(ChatFormatting.GOLD));
        player.m_213846_(Component.m_237113_("  [/vrtest]")
                .m_130938_(style -> style
                        .m_131140_(ChatFormatting.AQUA)
                        .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/vrtest"))));
    }
}
