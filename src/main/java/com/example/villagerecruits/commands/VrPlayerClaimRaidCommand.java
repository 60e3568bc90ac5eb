package com.example.villagerecruits.commands;

import com.example.villagerecruits.data.PlayerClaimRaidData;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /vrplayerclaimraid — the raids running against player claims and the claim losses still pending. */
public final class VrPlayerClaimRaidCommand {

    private VrPlayerClaimRaidCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrplayerclaimraid")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> show(ctx.getSource())));
    }

    private static int show(CommandSourceStack source) {
        PlayerClaimRaidData data = PlayerClaimRaidData.get(source.m_81372_());
        source.m_288197_(() -> Component.m_237113_("§6=== Player-claim raids: " + data.raids.size() + " ==="), false);
        for (PlayerClaimRaidData.Raid r : data.raids) {
            source.m_288197_(() -> Component.m_237113_("§f" + r.attackerFaction + " §7→ §f" + r.defenderFaction
                    + " §7claim=" + r.claimId + " elapsed=" + r.elapsedTicks / 20 + "s"
                    + (r.abstractDefenders >= 0 ? " abstract defenders=" + r.abstractDefenders : "")
                    + (r.announced ? "" : " §8(not announced yet)")), false);
        }
        for (PlayerClaimRaidData.PendingLoss p : data.pendingLosses) {
            source.m_288197_(() -> Component.m_237113_("§7pending loss: §f" + p.faction + " §7"
                    + p.count + " claim(s), " + p.chunks.size() + " chunk(s)"), false);
        }
        return 1;
    }
}
