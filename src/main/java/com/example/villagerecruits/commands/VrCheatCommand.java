/*
 * Registers an op-gated command that finds the village faction owning the centre nearest to where
 * the command runs, then reads or flips that faction's cheatMode flag, or lists every faction with
 * the flag set. The report and switch paths both call nearest first and return 0 when it yields
 * null, so running the command away from any village changes nothing. A switch writes the flag on
 * the faction object and then calls VillageFactionSaveData for the command's level, and all chat
 * output names factions through display.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /vrcheat} — gives the nearest faction UNLIMITED MATERIALS and
 * CONSTRUCTION POINTS, for testing.
 *
 * <p>{@code vrcheat} alone reports the nearest faction's state,
 * {@code vrcheat on} / {@code vrcheat off} switch it, and {@code vrcheat list}
 * names every faction that has it on.
 *
 * <p>Everything goes through {@link VillageFaction#cheatMode}, which is saved
 * with the faction, so it survives a restart.
 *
 * <p>The command needs op level 2.
 */
public final class VrCheatCommand {

    private VrCheatCommand() {}

    public static void register(RegisterCommandsEvent event) {
        // The bare command only reports. on, off and list are literal children, so any other word
        // after vrcheat is rejected by the dispatcher rather than treated as a switch.
        event.getDispatcher().register(Commands.m_82127_("vrcheat")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> report(ctx.getSource()))
                .then(Commands.m_82127_("on").executes(ctx -> set(ctx.getSource(), true)))
                .then(Commands.m_82127_("off").executes(ctx -> set(ctx.getSource(), false)))
                .then(Commands.m_82127_("list").executes(ctx -> list(ctx.getSource()))));
    }

    /**
     * The faction a command at this spot is talking about — the one owning the
     * village centre nearest to the command's position. Reports a failure if
     * there is none.
     */
    private static VillageFaction nearest(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        // The source position is a vector, so it is converted to a block position before the
        // manager compares it against village centres.
        BlockPos at = BlockPos.m_274446_(src.m_81371_());
        VillageFaction f = VillageFactionManager.getFactionOwningNearestCenter(level, at);
        // The failure message is sent here, so callers only need to return 0 on null without
        // explaining the problem themselves.
        if (f == null) {
            src.m_81352_(Component.m_237113_("No village faction found near you. "
                    + "Stand closer to a village centre - /vrcheat aims at the NEAREST one."));
        }
        return f;
    }

    private static int report(CommandSourceStack src) {
        VillageFaction f = nearest(src);
        // Returning 0 marks the command as failed when no faction is in reach; a successful report
        // always returns 1, whichever state it shows.
        if (f == null) return 0;
        String name = display(f);
        if (f.cheatMode) {
            src.m_288197_(() -> Component.m_237113_("§e[cheat] §f" + name
                    + "§e has CHEAT MODE ON§7 - materials, equipment and construction "
                    + "points are all free for it, and the Armory can pin ANY item, "
                    + "whatever its technology or whether the village could ever obtain "
                    + "it. §f/vrcheat off§7 to end it."), false);
        } else {
            src.m_288197_(() -> Component.m_237113_("§7[cheat] §f" + name
                    + "§7 is on the normal economy. §f/vrcheat on§7 gives it unlimited "
                    + "materials and construction points, and lets the Armory pin any "
                    + "item in the game, for testing."), false);
        }
        return 1;
    }

    private static int set(CommandSourceStack src, boolean on) {
        VillageFaction f = nearest(src);
        if (f == null) return 0;
        String name = display(f);

        // Asking for the state a faction already has succeeds with 1 but skips both the assignment
        // and the save-data call, so repeating /vrcheat on does not touch the saved data.
        if (f.cheatMode == on) {
            src.m_288197_(() -> Component.m_237113_("§7[cheat] §f" + name
                    + "§7 already had cheat mode " + (on ? "ON" : "OFF") + " - nothing changed."), false);
            return 1;
        }
        // The flag is set before the save-data call, so whatever that call records already
        // reflects the new state.
        f.cheatMode = on;
        // Saved with the faction, so it survives a restart.
        VillageFactionSaveData.get(src.m_81372_()).m_77762_();

        if (on) {
            src.m_288197_(() -> Component.m_237113_("§a[cheat] CHEAT MODE ON for §f" + name + "§a. Materials, equipment and construction points are now free for it, and for every village it owns.\n"
                    + "§dThe Armory now draws on a creative inventory:§7 any item can be pinned and issued, even one behind an unresearched technology or made of something the village could never obtain (quartz, netherite, a boss drop).\n"
                    + "§7It still has to plan and BUILD normally - only the bill is waived. This SURVIVES a restart: §f/vrcheat off§7 to end it, §f/vrcheat list§7 to find it again later."), true);
        } else {
            src.m_288197_(() -> Component.m_237113_("§a[cheat] CHEAT MODE OFF for §f" + name + "§a. It is back on the normal economy, with exactly the stockpile it had - nothing was added or taken while cheat mode was on.\n"
                    + "§7Technology and obtainability apply again at once. Gear already ISSUED stays on the troops; a pin it can no longer pay for simply waits."), true);
        }
        return 1;
    }

    /**
     * Every faction currently cheating.
     */
    private static int list(CommandSourceStack src) {
        List<String> on = new ArrayList<>();
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            // Null entries from the manager are skipped along with factions whose flag is off.
            if (f == null || !f.cheatMode) continue;
            on.add(display(f));
        }
        if (on.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_(
                    "§7[cheat] No faction in this world has cheat mode on."), false);
            return 1;
        }
        src.m_288197_(() -> Component.m_237113_("§e[cheat] " + on.size()
                + " faction(s) with CHEAT MODE ON:§f " + String.join(", ", on)
                + "\n§7Stand at one and use §f/vrcheat off§7 to end it."), false);
        // The result is the number of cheating factions, for example 3 when three are named; an
        // empty world still succeeds, returning 1 from the branch above.
        return on.size();
    }

    private static String display(VillageFaction f) {
        String d = f.specialName;
        // A blank special name counts as none, so a faction whose specialName is "   " is shown by
        // its id.
        return (d == null || d.isBlank()) ? f.id : d;
    }
}
