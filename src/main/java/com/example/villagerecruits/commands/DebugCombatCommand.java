/*
 * Picks the NPC group in the current dimension whose patrol centre lies closest to the command's
 * position. It then prints that group's combat fields in one multi-line chat message. Groups with
 * no centre are never picked. Returns 1 when a group is shown and 0 when none qualifies.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager.NPCGroup;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /vrdebugcombat} - the combat state of the NPC group (village garrison or
 * assault group) whose centre is nearest to you: whether it is fighting, its
 * shared target, its target finder and its members.
 */
public final class DebugCombatCommand {

    private DebugCombatCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrdebugcombat")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> report(ctx.getSource())));
    }

    private static int report(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        BlockPos at = BlockPos.m_274446_(src.m_81371_());
        NPCGroup group = null;
        // Linear scan comparing squared distances; on a tie the earlier group in the map's
        // iteration order is kept.
        for (NPCGroup g : VillageNPCGroupManager.getAllGroups(level).values()) {
            if (g.patrolCenter == null) continue;
            if (group == null || g.patrolCenter.m_123331_(at) < group.patrolCenter.m_123331_(at)) group = g;
        }
        // This also happens when groups exist but none of them has a centre.
        if (group == null) {
            src.m_81352_(Component.m_237113_("No NPC group in this dimension."));
            return 0;
        }
        // Copied into an effectively final local so the message lambda can capture it.
        NPCGroup g = group;
        // The attacker and defender IDs appear only for assault groups; leader, target finder and
        // last update are printed through string conversion, so they can show as "null".
        src.m_288197_(() -> Component.m_237113_("§e" + g.groupID + (g.isAttackGroup
                        ? " §c(assault: " + g.attackerFactionID + " -> " + g.defenderFactionID + ")" : "")
                + "\n§7centre: §f" + g.patrolCenter.m_123344_() + " §7members: §f" + g.members.size()
                + " §7leader: §f" + g.leader
                + "\n§7in combat: " + (g.inCombat ? "§cYES" : "§aNO")
                + " §7shared target: §f" + name(g.sharedTarget)
                + " §7assault target: §f" + name(g.attackSharedTarget)
                + "\n§7target finder: §f" + g.targetFinder
                + " §7last target update: §f" + g.lastTargetUpdate), false);
        return 1;
    }

    /**
     * Null gives "none"; a target that is no longer alive still shows its name, with " (dead)"
     * added, so stale shared targets are visible.
     */
    private static String name(LivingEntity e) {
        return e == null ? "none" : e.m_7755_().getString() + (e.m_6084_() ? "" : " (dead)");
    }
}
