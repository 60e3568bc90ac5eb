package com.example.villagerecruits.commands;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.merchant.MerchantAutoSell;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /vrautosell — runs the player factions' auto-sell pass now instead of waiting for its interval. */
public final class VrAutoSellCommand {

    private VrAutoSellCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrautosell")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> {
                    if (!VRConfig.COMMON.MERCHANT_AUTOSELL_ENABLED.get()) {
                        ctx.getSource().m_81352_(Component.m_237113_("Auto-sell is off (merchantAutoSellEnabled=false)."));
                        return 0;
                    }
                    int earned = MerchantAutoSell.tick(ctx.getSource().m_81377_().m_129783_());
                    ctx.getSource().m_288197_(() -> Component.m_237113_("§aAuto-sell pass run: "
                            + (earned > 0 ? "sold for " + earned + " emerald(s)" : "nothing sold") + " §7(up to "
                            + VRConfig.COMMON.MERCHANT_AUTOSELL_MAX_UNITS_PER_PASS.get() + " units per resource; next regular pass within "
                            + VRConfig.COMMON.MERCHANT_AUTOSELL_INTERVAL_TICKS.get() / 20 + "s)."), true);
                    return 1;
                }));
    }
}
