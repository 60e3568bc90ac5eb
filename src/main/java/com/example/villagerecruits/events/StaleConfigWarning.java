/*
 * Sends operators a chat report of the config entries returned by VrConfigCommand.stale(), listing
 * at most MAX_LISTED of them, then a clickable hint for the reset command. The handler is an
 * instance method and the class has no bus-subscriber annotation, so an instance must be
 * registered on the Forge event bus for it to run.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.commands.VrConfigCommand;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * On login, tells operators which config values still hold an old default of this mod
 * and points them to /vrconfig reset.
 */
public class StaleConfigWarning {

    private static final int MAX_LISTED = 8;

    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Players below permission level 2 get nothing.
        if (!player.m_20310_(2)) return; // the fix is a server-admin concern

        List<VrConfigCommand.Stale> stale;
        try {
            stale = VrConfigCommand.stale();
        } catch (RuntimeException ignored) {
            // A failure while collecting the list skips only this report, not the login.
            return; // never crash a login over a diagnostic
        }
        if (stale.isEmpty()) return;

        player.m_213846_(Component.m_237113_(
                "[VillageRecruits Addon] " + stale.size()
                        + " config value(s) still hold an OLD DEFAULT of this mod, not your tuning:")
                .m_130940_(ChatFormatting.GOLD));

        int shown = 0;
        for (VrConfigCommand.Stale s : stale) {
            // The post-increment prints entries 0 to 7. With 10 entries, the ninth pass sees shown
            // equal to 8, prints "...and 2 more" and stops.
            if (shown++ >= MAX_LISTED) {
                player.m_213846_(Component.m_237113_("  \u00a77...and "
                        + (stale.size() - MAX_LISTED) + " more.").m_130940_(ChatFormatting.GRAY));
                break;
            }
            // Each line shows the key path, its current value, the default it should move to, and
            // the reason recorded for the old default.
            player.m_213846_(Component.m_237113_("  \u00a7e- \u00a7f" + s.path()
                    + "\u00a77: " + s.current() + " \u2192 " + s.def()
                    + "  \u00a78(" + s.old().why() + ")"));
        }

        player.m_213846_(Component.m_237113_(
                "  Your file kept them because Forge never rewrites a key it already has. "
                        + "Set them by hand, or click to review:")
                .m_130940_(ChatFormatting.GRAY));
        // SUGGEST_COMMAND only fills the chat box, so the player still has to send the command;
        // the hover text explains that it is a dry run unless confirm is added.
        player.m_213846_(Component.m_237113_("  [/vrconfig reset]")
                .m_130938_(style -> style
                        .m_131140_(ChatFormatting.AQUA)
                        .m_131142_(new ClickEvent(
                                ClickEvent.Action.SUGGEST_COMMAND, "/vrconfig reset"))
                        .m_131144_(new HoverEvent(
                                HoverEvent.Action.f_130831_,
                                Component.m_237113_("Dry run - lists everything that differs from its "
                                        + "default and writes nothing. Add 'confirm' to apply, which "
                                        + "backs the old file up first.")))));
    }
}
