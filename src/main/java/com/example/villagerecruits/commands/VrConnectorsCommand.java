package com.example.villagerecruits.commands;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.ConnectorAudit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * /vrconnectors — a forced connector audit of the nearest village: every built plot's road
 * connector is checked and re-laid where it is broken, ignoring the audit's memory and relay cap.
 */
public final class VrConnectorsCommand {

    private VrConnectorsCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrconnectors")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> audit(ctx.getSource())));
    }

    private static int audit(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        BlockPos here = BlockPos.m_274446_(source.m_81371_());
        VillageFaction faction = VillageFactionManager.getFactionOwningNearestCenter(level, here);
        BlockPos center = faction == null ? null : VillageFactionManager.getNearestCenterOfFaction(level, faction, here);
        CityPlan plan = center == null ? null : CityPlanManager.getByCenter(center);
        if (plan == null) {
            source.m_81352_(Component.m_237113_("No village with a city plan found nearby."));
            return 0;
        }
        int relaid = ConnectorAudit.auditPlan(level, plan, plan.plots.size(), true);
        source.m_288197_(() -> Component.m_237113_("§6" + faction.id + "§7: " + plan.plots.size()
                + " plot(s) audited, §f" + relaid + "§7 connector(s) re-laid."), false);
        return 1;
    }
}
