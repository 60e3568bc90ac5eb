package com.example.villagerecruits.convoy;

import java.util.List;

/**
 * The equipment stock keys a convoy may carry: those with a vanilla item a robbed courier can
 * drop (see {@link ConvoyEvents#itemFor}).
 */
public final class ConvoyGoods {

    private ConvoyGoods() {}

    private static final List<String> SHIPPABLE = List.of(
            "iron_ingot", "copper_ingot", "gold_ingot", "leather", "food_grain", "food_meat",
            "minecraft:coal", "minecraft:redstone", "minecraft:lapis_lazuli");

    public static List<String> shippableEquipment() {
        return SHIPPABLE;
    }
}
