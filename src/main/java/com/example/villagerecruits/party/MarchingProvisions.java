package com.example.villagerecruits.party;

import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;

import net.minecraft.server.level.ServerLevel;

/**
 * Rations for a marching party, bought from the faction's stockpile
 * before it sets off.
 *
 * Provisions are paid for with meat first and grain for the rest; a
 * party whose full need cannot be met is refused.
 */
public final class MarchingProvisions
{
    private MarchingProvisions() {}

    /**
     * Buys enough rations for the leg and loads them onto the party.
     *
     * @return whether the party is provisioned. {@code false} when the
     *         stockpile cannot cover the whole need.
     */
    public static boolean provision(ServerLevel level, VillageFaction faction,
                                     MarchingParty party, double distance, double multiplier)
    {
        if (level == null || faction == null || party == null) return false;

        int need = party.provisionsFor(Math.max(0, distance) * Math.max(1.0, multiplier));
        if (need <= 0) return true;

        // Meat first; grain covers what meat cannot. The grain stock is
        // checked before anything is spent.
        int meat = Math.min(need, VillageEquipmentStock.spendable(faction, "food_meat"));
        int grain = need - meat;
        if (VillageEquipmentStock.spendable(faction, "food_grain") < grain) return false;
        if (meat > 0 && !VillageEquipmentStock.spend(level, faction, "food_meat", meat))
            return false;
        // If grain still fails to spend, the meat already taken is
        // given back.
        if (grain > 0 && !VillageEquipmentStock.spend(level, faction, "food_grain", grain))
        {
            if (meat > 0) VillageEquipmentStock.addRefund(level, faction, "food_meat", meat);
            return false;
        }

        party.addProvisions(need);
        return true;
    }

    /**
     * Returns a party's unused rations to the stockpile as grain.
     */
    public static void refund(ServerLevel level, VillageFaction faction, MarchingParty party)
    {
        if (level == null || faction == null || party == null || party.provisions <= 0) return;
        VillageEquipmentStock.addRefund(level, faction, "food_grain", party.provisions);
        party.provisions = 0;
    }
}
