/*
 * Finds the recruit closest to the command's position within a 16-block box and sends one
 * multi-line report about him. The report shows his faction, group (marked when he is its leader),
 * centre and current target, followed by VillageRecruitEvolution's diagnosis. Returns 0 when there
 * is no recruit in range.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.events.VillageRecruitEvolution;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.Comparator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /vrdebugrecruit} - what the mod thinks of the recruit nearest to you:
 * his faction, his village group and centre, his target and what he wears.
 */
public final class DebugRecruitCommand {

    private DebugRecruitCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrdebugrecruit")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> inspect(ctx.getSource())));
    }

    private static int inspect(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        Vec3 at = src.m_81371_();
        // min over an empty stream gives an empty Optional, which orElse turns into null;
        // distances are compared squared, which gives the same order.
        AbstractRecruitEntity r = level.m_45976_(AbstractRecruitEntity.class, new AABB(at, at).m_82400_(16.0))
                .stream().min(Comparator.comparingDouble(e -> e.m_20238_(at))).orElse(null);
        if (r == null) {
            src.m_81352_(Component.m_237113_("No recruit within 16 blocks."));
            return 0;
        }
        // The group is looked up by the recruit's UUID and the centre from the entity itself, so a
        // recruit can have a centre but no group, or the reverse.
        VillageNPCGroupManager.NPCGroup group = VillageNPCGroupManager.getGroupForRecruit(level, r.m_20148_());
        BlockPos center = VillageNPCGroupManager.getCenterForRecruit(level, r);
        // The centre is added by string conversion and shows "null" when missing; the diagnosis is
        // trimmed so no blank line follows it.
        String report = "§e" + r.m_7755_().getString() + " §7(" + r.m_20148_() + ")"
                + "\n§7faction: §f" + VillageFactionManager.getFactionOfRecruit(level, r)
                + "\n§7group: §f" + (group == null ? "none" : group.groupID
                        + (r.m_20148_().equals(group.leader) ? " §a(leader)" : ""))
                + "\n§7centre: §f" + center
                + "\n§7target: §f" + (r.m_5448_() == null ? "none" : r.m_5448_().m_7755_().getString())
                + "\n§7" + VillageRecruitEvolution.diagnoseRecruit(level, r).trim();
        // The report is built once before the lambda, which only needs the finished string.
        src.m_288197_(() -> Component.m_237113_(report), false);
        return 1;
    }
}
