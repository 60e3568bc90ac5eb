/*
 * Gives any player a /vrarmy command that lists the field armies of wars they are part of and lets
 * them join one. Both branches read army data from one fixed server-wide level, not the player's
 * current one. Both apply the same involvement rule: the player's viewer id must be the army's
 * faction or an ally of it, or the target faction or an ally of it. Joining an engaged army hands
 * off to the battles command. Otherwise the player is teleported, with nearby recruits, to a spot
 * that depends on which side they are on.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.FieldArmyData;
import com.example.villagerecruits.diplomacy.Allies;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.npcgroups.FieldArmyManager;
import com.example.villagerecruits.util.EscortTeleport;
import com.example.villagerecruits.util.VRSpawn;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.RegisterCommandsEvent;

public final class VrArmyCommand {
    private VrArmyCommand() {}

    public static void register(RegisterCommandsEvent event) {
        // No permission check is set here. The join argument is a single word, and the clickable
        // link from list fills it in with the army's UUID.
        event.getDispatcher().register(Commands.m_82127_("vrarmy")
                .executes(ctx -> list(ctx.getSource()))
                .then(Commands.m_82127_("join").then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> join(ctx.getSource(), StringArgumentType.getString(ctx, "id"))))));
    }

    private static int list(CommandSourceStack source) {
        // A non-player source gets result 0 with no message.
        if (!(source.m_81373_() instanceof ServerPlayer player)) return 0;
        ServerLevel level = player.m_284548_().m_7654_().m_129783_();
        String viewer = VRQueries.viewerId(player);
        // shown is returned as the command result, so it equals the number of armies listed, and
        // is 0 when none are listed.
        int shown = 0;
        for (FieldArmyData.Army army : FieldArmyManager.all(level)) {
            if (!involved(viewer, army)) continue;
            shown++;
            Component join = Component.m_237113_(" [JOIN]").m_130938_(s -> s.m_131140_(ChatFormatting.GREEN).m_131162_(true)
                    .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/vrarmy join " + army.id)));
            // The position comes from army.at at the current game time, so a moving army is shown
            // where it is now. Only x and z are printed.
            player.m_213846_(Component.m_237113_("[Army] " + army.factionId + ": " + army.party.size()
                    + " troops, " + army.state.name().toLowerCase() + " at "
                    + army.at(level.m_46467_()).m_123341_() + ", " + army.at(level.m_46467_()).m_123343_()).m_7220_(join));
        }
        if (shown == 0) player.m_213846_(Component.m_237113_("[Army] No relevant field armies."));
        return shown;
    }

    private static int join(CommandSourceStack source, String rawId) {
        if (!(source.m_81373_() instanceof ServerPlayer player)) return 0;
        UUID id;
        // An id that does not parse as a UUID, such as one typed by hand, is rejected before any
        // lookup.
        try { id = UUID.fromString(rawId); } catch (IllegalArgumentException e) { source.m_81352_(Component.m_237113_("Invalid army id.")); return 0; }
        ServerLevel level = player.m_284548_().m_7654_().m_129783_();
        FieldArmyData.Army army = FieldArmyManager.byId(FieldArmyData.get(level), id);
        String viewer = VRQueries.viewerId(player);
        // This is the same check that list uses, so a stale link or an army from someone else's
        // war is refused with a message.
        if (army == null || !involved(viewer, army)) {
            source.m_81352_(Component.m_237113_("That army no longer exists or is not part of your war."));
            return 0;
        }
        // The command returns 1 whatever the forwarded vrbattles command itself returns.
        if (army.state == FieldArmyData.State.ENGAGED) {
            // An engaged army is joined through /vrbattles join.
            level.m_7654_().m_129892_().m_230957_(source, "vrbattles join");
            return 1;
        }
        // The army side is checked first, so a player allied to both factions is sent to the army.
        boolean armySide = Allies.isSelfOrAlly(army.factionId, viewer);
        // The army's own side goes to its current position; the target's side
        // goes to the target village.
        BlockPos raw = armySide ? army.at(level.m_46467_()) : army.targetCenter;
        // The origin is used when the chosen position is null.
        if (raw == null) raw = army.origin;
        // The target chunk is loaded before the heightmap read so the height is taken from real
        // terrain. For example, x = -37 gives chunk -37 >> 4 = -3.
        level.m_6325_(raw.m_123341_() >> 4, raw.m_123343_() >> 4);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, raw.m_123341_(), raw.m_123343_());
        BlockPos ground = VRSpawn.landSpotNear(level, raw.m_123341_(), y, raw.m_123343_());
        // If no land spot is found, the player lands on the raw column at the surface height.
        if (ground == null) ground = new BlockPos(raw.m_123341_(), y, raw.m_123343_());
        // Nearby recruits are carried along with the player.
        int carried = EscortTeleport.teleportWithEscort(level, player, ground,
                VRConfig.COMMON.ATTACK_JOIN_RECRUIT_RADIUS.get(), 5.0);
        // A negative count means the teleport did not happen, and the command fails without a
        // message.
        if (carried < 0) return 0;
        // The recruit count is added only when it is positive. For example, 3 gives " with 3
        // recruits.", while 0 just ends the sentence with a period.
        player.m_213846_(Component.m_237113_(armySide
                ? "[Army] You joined your field army" : "[Army] You returned to defend the target village")
                .m_7220_(Component.m_237113_(carried > 0 ? " with " + carried + " recruits." : ".")));
        return 1;
    }

    /**
     * A null viewer or army is never involved. The target check is skipped when the army has no
     * target faction.
     */
    private static boolean involved(String viewer, FieldArmyData.Army army) {
        return viewer != null && army != null && (Allies.isSelfOrAlly(army.factionId, viewer)
                || army.targetFactionId != null && Allies.isSelfOrAlly(army.targetFactionId, viewer));
    }
}
