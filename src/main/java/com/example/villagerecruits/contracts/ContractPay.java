package com.example.villagerecruits.contracts;

import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.server.level.ServerLevel;

/** Payments a faction makes, out of its merchants' emeralds. */
public final class ContractPay {

    private ContractPay() {}

    /** Takes {@code emeralds} from the faction's loaded merchants; false (nothing taken) when short. */
    public static boolean take(ServerLevel level, String factionId, int emeralds) {
        if (emeralds <= 0) return true;
        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        if (faction == null) return false;
        if (VillageMerchantManager.loadedSpendableEmeralds(level, faction) < emeralds) return false;
        return VillageMerchantManager.withdrawLoadedEmeralds(level, faction, emeralds) >= emeralds;
    }
}
