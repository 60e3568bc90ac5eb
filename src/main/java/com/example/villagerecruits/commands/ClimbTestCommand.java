/*
 * Lists the recruits in a cube reaching 32 blocks each way around the command's position and sends
 * one chat line per recruit. Each line says whether RecruitClimbManager reports the recruit as
 * climbing and gives the destination it holds. The command result is the number of recruits that
 * are climbing.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.climb.RecruitClimbManager;
import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /vrclimbtest} - for testing recruit climbing: lists the recruits within
 * 32 blocks, whether each is climbing right now and where he is heading.
 */
public final class ClimbTestCommand {

    private ClimbTestCommand() {}

    /**
     * Only sources with permission level 2 or higher can run it.
     */
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrclimbtest")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> report(ctx.getSource())));
    }

    private static int report(CommandSourceStack src) {
        // The box spans 32 blocks in every axis from this point, so recruits near its corners can
        // be about 55 blocks away in a straight line.
        Vec3 at = src.m_81371_();
        List<AbstractRecruitEntity> near = src.m_81372_()
                .m_45976_(AbstractRecruitEntity.class, new AABB(at, at).m_82400_(32.0));
        src.m_288197_(() -> Component.m_237113_("§eClimbing " + (VRConfig.COMMON.CLIMB_ENABLED.get() ? "§aON" : "§cOFF")
                + "§e - " + near.size() + " recruit(s) within 32 blocks"), false);
        // Counts climbing recruits only, for the return value; walking recruits are listed but not
        // counted.
        int climbing = 0;
        for (AbstractRecruitEntity r : near) {
            // The climbing flag and the destination are read into locals because the message
            // lambda can only capture effectively final values.
            boolean c = RecruitClimbManager.isClimbing(r);
            if (c) climbing++;
            Vec3 dest = RecruitClimbManager.currentDestination(r);
            // With no destination the line ends in "none"; otherwise it shows one decimal per
            // axis, for example "12.5 64.0 -3.5".
            src.m_288197_(() -> Component.m_237113_("  " + (c ? "§aCLIMBING " : "§7walking ")
                    + "§f" + r.m_7755_().getString() + " §7at " + r.m_20183_().m_123344_()
                    + " -> " + (dest == null ? "none" : String.format("%.1f %.1f %.1f", dest.f_82479_, dest.f_82480_, dest.f_82481_))), false);
        }
        return climbing;
    }
}
