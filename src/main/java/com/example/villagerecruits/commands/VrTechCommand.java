package com.example.villagerecruits.commands;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.S2CTechEditorData;
import com.example.villagerecruits.network.VRNetwork;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.TechManager;
import com.example.villagerecruits.technology.TechState;
import com.example.villagerecruits.technology.Technology;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * The research tree:
 *   /vrtech              → the nearest village's researched levels and running research
 *   /vrtech grant &lt;id&gt;   → gives the nearest village the next level of a technology (op)
 *   /vrtech editor       → opens the custom-research editor (op; it writes a datapack)
 */
public final class VrTechCommand {

    private VrTechCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrtech")
                .executes(ctx -> show(ctx.getSource()))
                .then(Commands.m_82127_("grant")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                                .executes(ctx -> grant(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
                .then(Commands.m_82127_("editor")
                        .requires(src -> src.m_6761_(2))
                        .executes(ctx -> editor(ctx.getSource()))));
    }

    private static VillageFaction nearest(CommandSourceStack source) {
        VillageFaction faction = VillageFactionManager.getFactionOwningNearestCenter(source.m_81372_(),
                BlockPos.m_274446_(source.m_81371_()));
        if (faction == null) source.m_81352_(Component.m_237113_("No village found nearby."));
        return faction;
    }

    private static int show(CommandSourceStack source) {
        VillageFaction faction = nearest(source);
        if (faction == null) return 0;
        source.m_288197_(() -> Component.m_237113_("§6=== Research of §b" + faction.id + " §6=== §7(tree "
                + (TechAccess.treeEnabled() ? "on" : "off") + ", " + TechManager.researchSlots(faction) + " slot(s), "
                + String.format("%.2f", TechManager.pointsPerSecond(faction)) + " pts/s)"), false);
        StringBuilder done = new StringBuilder("§7researched: §f");
        for (Technology t : TechAccess.offered()) {
            int lvl = TechState.level(faction, t);
            if (lvl > 0) done.append(t.key).append('=').append(lvl).append('/').append(t.maxLevel).append(' ');
        }
        source.m_288197_(() -> Component.m_237113_(done.toString()), false);
        for (int slot = 0; slot < TechManager.researchSlots(faction); slot++) {
            Technology t = TechState.researching(faction, slot);
            if (t == null) continue;
            int s = slot;
            source.m_288197_(() -> Component.m_237113_("§7slot " + s + ": §f" + t.key + " §7" + TechState.progress(faction, s)
                    + "/" + TechState.required(faction, s) + ", " + TechManager.ticksRemaining(faction, s) / 20 + "s left"), false);
        }
        return 1;
    }

    private static int grant(CommandSourceStack source, String id) {
        Technology tech = Technology.byKey(id.trim());
        if (tech == null) {
            source.m_81352_(Component.m_237113_("Unknown technology: " + id));
            return 0;
        }
        VillageFaction faction = nearest(source);
        if (faction == null) return 0;
        ServerLevel level = source.m_81372_();
        TechManager.grant(level, faction, tech);
        source.m_288197_(() -> Component.m_237113_("§a" + faction.id + ": " + tech.key + " is now level "
                + TechState.level(faction, tech)), true);
        return 1;
    }

    private static int editor(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("Only a player can open the research editor."));
            return 0;
        }
        VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                S2CTechEditorData.build(source.m_81377_(), true));
        return 1;
    }
}
