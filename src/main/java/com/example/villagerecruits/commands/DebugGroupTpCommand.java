/*
 * Teleports the player who runs it to a named NPC group in the current dimension. The target is
 * the leader's block position when his entity is loaded in this level, otherwise the group's
 * patrol centre. Each missing piece (no player, unknown group, no destination) ends with an error
 * and 0.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.util.VRTeleport;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /vrdebuggrouptp <group>} - teleports you to an NPC group: to its leader
 * when he is loaded, otherwise to the group's centre.
 */
public final class DebugGroupTpCommand {

    private DebugGroupTpCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrdebuggrouptp")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82129_("group", StringArgumentType.word())
                        .executes(ctx -> tp(ctx.getSource(), StringArgumentType.getString(ctx, "group")))));
    }

    /**
     * The source's player is null when the command comes from the console or a command block, and
     * those cannot be teleported.
     */
    private static int tp(CommandSourceStack src, String groupId) {
        ServerPlayer player = src.m_230896_();
        if (player == null) {
            src.m_81352_(Component.m_237113_("Only a player can be teleported."));
            return 0;
        }
        ServerLevel level = src.m_81372_();
        // The lookup needs the exact group ID and only searches groups in the level the command
        // runs in.
        VillageNPCGroupManager.NPCGroup group = VillageNPCGroupManager.getAllGroups(level).get(groupId);
        if (group == null) {
            src.m_81352_(Component.m_237113_("No NPC group '" + groupId + "' in this dimension."));
            return 0;
        }
        // The leader is resolved by UUID in this level only, so a leader who is unloaded or in
        // another dimension gives null and the centre is used instead.
        Entity leader = group.leader == null ? null : level.m_8791_(group.leader);
        BlockPos to = leader != null ? leader.m_20183_() : group.patrolCenter;
        // Null only when the leader is unresolved and the group also has no centre.
        if (to == null) {
            src.m_81352_(Component.m_237113_("Group '" + groupId + "' has neither a loaded leader nor a centre."));
            return 0;
        }
        // 0.5 is added to X and Z to land in the middle of the block, so (10, 64, -3) becomes
        // 10.5, 64, -2.5; Y is used as is.
        VRTeleport.teleportPlayer(level, player, to.m_123341_() + 0.5, to.m_123342_(), to.m_123343_() + 0.5);
        src.m_288197_(() -> Component.m_237113_("§aTeleported to " + (leader != null ? "the leader of " : "the centre of ")
                + groupId + " §7(" + to.m_123344_() + ", " + group.members.size() + " members)"), false);
        return 1;
    }
}
