package com.example.villagerecruits.economy.merchant;

import net.minecraft.server.level.ServerLevel;

/**
 * PLAYER factions: production orders for finished goods, one item per faction
 * every {@code merchantOrderIntervalTicks}.
 */
public final class MerchantOrders {
    private MerchantOrders() {}

    public static void tick(ServerLevel level) {
        // No faction stores a production order in MerchantData yet, so there is nothing to make.
    }
}
