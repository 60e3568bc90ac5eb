package com.example.villagerecruits.economy.merchant;

import com.example.villagerecruits.config.VRConfig;

import net.minecraft.server.level.ServerLevel;

/**
 * PLAYER factions: the leader's per-resource auto-sell, evaluated every
 * {@code merchantAutoSellIntervalTicks} while {@code merchantAutoSellEnabled} is on.
 */
public final class MerchantAutoSell {
    private MerchantAutoSell() {}

    public static void tick(ServerLevel level) {
        if (level == null || !VRConfig.COMMON.MERCHANT_AUTOSELL_ENABLED.get()) return;
        // No faction stores a sell threshold in MerchantData yet, so there is nothing to sell.
    }
}
