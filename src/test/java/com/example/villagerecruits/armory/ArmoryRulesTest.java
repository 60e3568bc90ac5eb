/*
 * Exercises the armory's price rules, whether a faction can pay a price, how a rank's loadout
 * policy is kept, and whether gear pinned in the armory reaches village troops on a running test
 * server. The pricing tests change shared config values and the pricing cache, so each one clears
 * the cache after every config change and restores both in finally blocks. The gear tests found
 * villages at far-apart coordinates so they do not meet. Each pins an item through ArmoryAccess (a
 * key for the troop, an editable gear set, then storing it), ticks the server and reads the
 * troop's equipment.
 */
package com.example.villagerecruits.armory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.armory.cost.ArmoryPricing;
import com.example.villagerecruits.armory.cost.ItemPrice;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.common.Tags;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Armory pricing and sourcing, what a faction can pay, and the loadout a rank keeps. */
class ArmoryRulesTest {

    /**
     * Runs once for the class, before any test touches the level, the registries or the config.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        VRConfig.COMMON.AUTO_GEAR_ENABLED.set(false); // an AI village's own armory pass would re-decide the pinned pages
    }

    /**
     * Covers three price sources with no config entries: a built-in conversion (five copper for
     * the chainmail helmet), a flat money price with no materials for an item bought from mobs,
     * and a refusal for an id that names no item.
     */
    @Test
    void pricesComeFromConversionsMobDropsAndRefuseWhatCannotBeHad() {
        ArmoryPricing.clear();
        assertEquals(Map.of("copper_ingot", 5), ArmoryPricing.priceOf(null, "minecraft:chainmail_helmet").materials());
        ItemPrice drop = ArmoryPricing.priceOf(null, "minecraft:gunpowder");
        assertEquals(VRConfig.COMMON.ARMORY_MOB_DROP_PRICE.get(), drop.money(), "bought from creepers");
        assertTrue(drop.materials().isEmpty());
        assertTrue(ArmoryPricing.priceOf(null, "minecraft:no_such_thing").isRefused());

        // Conversion entries are item=material:amount strings. The bow entry carries a non-numeric
        // amount and nothing is asserted about it, beyond the other entries still taking effect. A
        // mob-drop entry names its source after "boss:", and world-only entries list items that
        // must be mined.
        VRConfig.COMMON.ARMORY_CONVERSIONS.set(List.of("minecraft:chainmail_helmet=iron_ingot:2/3", "minecraft:bow=WOOD:abc"));
        VRConfig.COMMON.ARMORY_MOB_DROPS.set(List.of("minecraft:wheat=boss:the Wither"));
        VRConfig.COMMON.ARMORY_WORLD_ONLY.set(List.of("minecraft:lapis_lazuli"));
        VRConfig.COMMON.ARMORY_COST_SCALE.set(1.5);
        // Cleared after the config edits so the lookups below are computed under the new settings
        // and not served from earlier results.
        ArmoryPricing.clear();
        try {
            assertEquals(Map.of("iron_ingot", 3), ArmoryPricing.priceOf(null, "minecraft:chainmail_helmet").materials(),
                    "config overrides the built-in; 3/2 iron scaled by 1.5 rounds up");
            // The chestplate has no config entry, so it keeps its built-in copper price, but the
            // 1.5 scale still applies to it.
            assertEquals(Map.of("copper_ingot", 12), ArmoryPricing.priceOf(null, "minecraft:chainmail_chestplate").materials());
            assertTrue(ArmoryPricing.priceOf(null, "minecraft:wheat").refusal().contains("dropped only by the Wither"));
            assertTrue(ArmoryPricing.priceOf(null, "minecraft:lapis_lazuli").refusal().contains("must be mined"));
        } finally {
            // Restores the values the rest of the class expects: empty lists and a scale of 1.0.
            // The cache is then cleared again so no scaled price outlives the test.
            VRConfig.COMMON.ARMORY_CONVERSIONS.set(List.of());
            VRConfig.COMMON.ARMORY_MOB_DROPS.set(List.of());
            VRConfig.COMMON.ARMORY_WORLD_ONLY.set(List.of());
            VRConfig.COMMON.ARMORY_COST_SCALE.set(1.0);
            ArmoryPricing.clear();
        }

        // With pin cost switched off, a helmet that otherwise costs copper comes back as the
        // shared FREE instance, which is checked by identity.
        VRConfig.COMMON.ARMORY_PIN_COST.set(false);
        try {
            assertSame(ItemPrice.FREE, ArmoryPricing.priceOf(null, "minecraft:chainmail_helmet"));
        } finally {
            VRConfig.COMMON.ARMORY_PIN_COST.set(true);
        }
    }

    /**
     * Registers an ingot item that carries the ingot tag and a recipe that uses it for a helmet.
     * The helmet's price of five ingots is read from that recipe, which is why the overworld is
     * passed here. With modded ore sourcing off, the same lookup is refused, and the refusal names
     * the ingot it cannot source.
     */
    @Test
    void aModdedIngotPaysForGearOnlyWhileModdedOreSourcingIsOn() {
        Item tin = new Item(new Item.Properties());
        Item helmet = new Item(new Item.Properties());
        ForgeRegistries.ITEMS.register("armorytest:tin_ingot", tin);
        ForgeRegistries.ITEMS.register("armorytest:tin_helmet", helmet);
        Tags.Items.INGOTS.add(tin);
        // A recipe added by hand to the overworld's recipe store, with the ingot as every
        // ingredient and the helmet as its result.
        TestServer.overworld().m_7465_().add(new Recipe<Container>() {
            public NonNullList<Ingredient> m_7527_() { return NonNullList.m_122780_(5, Ingredient.m_43929_(tin)); }
            public ItemStack m_8043_(RegistryAccess r) { return new ItemStack(helmet); }
            public RecipeType<?> m_6671_() { return RecipeType.f_44107_; }
            public ResourceLocation m_6423_() { return new ResourceLocation("armorytest", "tin_helmet"); }
        });
        // Dropped so the first lookup sees the newly registered recipe and not a result cached by
        // an earlier test.
        ArmoryPricing.clear();
        assertEquals(Map.of("armorytest:tin_ingot", 5),
                ArmoryPricing.priceOf(TestServer.overworld(), "armorytest:tin_helmet").materials());
        VRConfig.COMMON.MODDED_ORE_ARMORY_SOURCING.set(false);
        ArmoryPricing.clear();
        try {
            ItemPrice off = ArmoryPricing.priceOf(TestServer.overworld(), "armorytest:tin_helmet");
            assertTrue(off.isRefused() && off.refusal().contains("armorytest:tin_ingot"), "refused as unobtainable");
        } finally {
            VRConfig.COMMON.MODDED_ORE_ARMORY_SOURCING.set(true);
            ArmoryPricing.clear();
        }
    }

    /**
     * canAfford needs both parts of the price. The four iron must be in the village's equipment
     * stock, and the 10 money must come from points above the reserve. With the one recruit added,
     * the per-recruit reserve plus 10 points is just enough, and one point less is refused.
     */
    @Test
    void aPriceIsAffordableFromStockAndTreasuryAboveTheReserve() {
        VillageFaction f = VillageFactionManager.getOrCreate("armory_payer");
        f.recruits.add(UUID.randomUUID());
        ItemPrice price = ItemPrice.of(Map.of("iron_ingot", 4), 10);
        f.economyPoints = VRConfig.COMMON.ECONOMY_RESERVE_PER_RECRUIT.get() + 10;
        assertFalse(price.canAfford(f), "no iron");
        VillageEquipmentStock.add(TestServer.overworld(), f, "iron_ingot", 4);
        assertTrue(price.canAfford(f));
        f.economyPoints -= 1;
        assertFalse(price.canAfford(f), "money would come out of the reserve");
        // A refused price is never affordable, even for a faction that could pay the priced one
        // above.
        assertFalse(ItemPrice.refused("x").canAfford(f));
        // describe joins the materials and the money as "amount material + amount money".
        assertEquals("4 iron_ingot + 10 money", price.describe());
    }

    /**
     * A cap of -1 passes the faction's best tier through, a positive cap lowers the tier to the
     * cap, and 0 gives no automatic armour. The save and load round trip keeps the cap, the shield
     * rule and the enchant preference.
     */
    @Test
    void loadoutKeepsItsPolicyThroughSaveAndCapsTheTier() {
        Loadout l = new Loadout();
        assertEquals(3, l.effectiveTier(TroopClass.SOLDIER, 3), "automatic: the faction's best");
        l.armorTierCap = 1;
        l.shield = Loadout.ShieldRule.NEVER;
        l.enchants = Loadout.EnchantPref.NONE;
        assertEquals(1, l.effectiveTier(TroopClass.SOLDIER, 3));
        l.armorTierCap = 0;
        assertEquals(0, l.effectiveTier(TroopClass.SOLDIER, 2), "0 = no automatic armour");

        Loadout back = Loadout.load(l.save());
        assertEquals(0, back.armorTierCap);
        assertEquals(Loadout.ShieldRule.NEVER, back.shield);
        assertEquals(Loadout.EnchantPref.NONE, back.enchants);
        // Any changed policy marks the loadout as touched, and that flag survives the round trip.
        assertFalse(back.isUntouched());
        assertEquals(-1, Loadout.load(new CompoundTag()).armorTierCap, "an old save without a cap is automatic");
        // byName trims the padding and does not depend on case.
        assertEquals(TroopClass.ELITE, TroopClass.byName(" elite "));
    }

    /**
     * Founds a village, joins the player to its team with cheat mode on, then adds an extra melee
     * weapon to the leader's gear page. After 200 ticks for the pin to apply, the held item is
     * checked every 10 ticks over another 1200 ticks. Any later upgrade pass that swapped the hand
     * would fail one of these checks.
     */
    @Test
    void aSwordPinnedForTheVillageLeaderStaysInHisHand() {
        net.minecraft.server.level.ServerLevel level = TestServer.overworld();
        TestServer.command("tp 6005 -60 6000");
        VillageFaction faction = TestServer.foundVillage(new net.minecraft.core.BlockPos(6005, -60, 6005), 3);
        TestServer.ticks(40);
        TestServer.command("team join " + faction.id);
        TestServer.command("vrcheat on"); // the upgrade's iron is free: it would swap any hand it may
        com.talhanation.recruits.entities.CommanderEntity leader = leaderOf(faction);
        // The key picks the leader's gear page at the faction's best tier. The set is edited, then
        // handed back through storeGear to take effect.
        GearKey key = ArmoryAccess.keyFor(level, faction, leader,
                com.example.villagerecruits.economy.VillageEquipmentTiers.bestTierFor(faction));
        GearSet set = ArmoryAccess.editableGear(faction, key);
        set.listFor(ArmorySlot.MELEE, key.kind()).add("minecraft:diamond_sword");
        ArmoryAccess.storeGear(level, faction, key, set);
        TestServer.ticks(200);
        for (int t = 0; t < 1200; t += 10) {
            TestServer.ticks(10);
            assertSame(net.minecraft.world.item.Items.f_42388_, leader.m_21205_().m_41720_(), "tick " + t);
        }
    }

    /**
     * Same steps as the sword test, but for the head slot of the first kit, checked every 20 ticks
     * over 200 ticks.
     */
    @Test
    void aHelmetPinnedForTheVillageLeaderIsWornAndKept() {
        net.minecraft.server.level.ServerLevel level = TestServer.overworld();
        TestServer.command("tp 6405 -60 6400");
        VillageFaction faction = TestServer.foundVillage(new net.minecraft.core.BlockPos(6405, -60, 6405), 3);
        TestServer.ticks(40);
        TestServer.command("team join " + faction.id);
        TestServer.command("vrcheat on"); // free iron: the upgrade would swap a helmet worth no iron
        com.talhanation.recruits.entities.CommanderEntity leader = leaderOf(faction);
        GearKey key = ArmoryAccess.keyFor(level, faction, leader,
                com.example.villagerecruits.economy.VillageEquipmentTiers.bestTierFor(faction));
        GearSet set = ArmoryAccess.editableGear(faction, key);
        set.kit(0).set(ArmorySlot.HEAD, "minecraft:diamond_helmet");
        ArmoryAccess.storeGear(level, faction, key, set);
        TestServer.ticks(200);
        for (int t = 0; t < 200; t += 20) {
            TestServer.ticks(20);
            assertSame(net.minecraft.world.item.Items.f_42472_,
                    leader.m_6844_(net.minecraft.world.entity.EquipmentSlot.HEAD).m_41720_(), "tick " + t);
        }
    }

    /**
     * Sets the elite spawn chance to zero so the village's recruits are plain soldiers, then pins
     * a head item and a feet item on the soldier page and checks one soldier wears both after 400
     * ticks.
     */
    @Test
    void aHelmetAndBootsPinnedForSoldiersAreWornByTheVillageSoldiers() {
        net.minecraft.server.level.ServerLevel level = TestServer.overworld();
        VRConfig.COMMON.ELITE_SPAWN_CHANCE.set(0.0); // every summoned recruit a plain soldier
        TestServer.command("tp 6805 -60 6800");
        VillageFaction faction = TestServer.foundVillage(new net.minecraft.core.BlockPos(6805, -60, 6805), 3);
        TestServer.ticks(40);
        com.talhanation.recruits.entities.AbstractRecruitEntity soldier = null;
        // Keeps the last entity that is a recruit, carries this faction's id under
        // VillageFactionID in its persistent data, and classes as SOLDIER.
        for (net.minecraft.world.entity.Entity e : level.m_8583_())
            if (e instanceof com.talhanation.recruits.entities.AbstractRecruitEntity r
                    && faction.id.equals(r.getPersistentData().m_128461_("VillageFactionID")) && TroopClass.of(level, r) == TroopClass.SOLDIER) soldier = r;
        GearKey key = ArmoryAccess.keyFor(level, faction, soldier,
                com.example.villagerecruits.economy.VillageEquipmentTiers.bestTierFor(faction));
        GearSet set = ArmoryAccess.editableGear(faction, key);
        set.kit(0).set(ArmorySlot.HEAD, "minecraft:iron_helmet");
        set.kit(0).set(ArmorySlot.FEET, "minecraft:iron_boots");
        ArmoryAccess.storeGear(level, faction, key, set);
        TestServer.ticks(400);
        assertSame(net.minecraft.world.item.Items.f_42468_, soldier.m_6844_(net.minecraft.world.entity.EquipmentSlot.HEAD).m_41720_());
        assertSame(net.minecraft.world.item.Items.f_42471_, soldier.m_6844_(net.minecraft.world.entity.EquipmentSlot.FEET).m_41720_());
    }

    /**
     * Returns the first commander whose non-null m_5647_() result has the faction id as its
     * m_5758_() value and that the group manager marks as leader, or null when no entity matches.
     */
    private static com.talhanation.recruits.entities.CommanderEntity leaderOf(VillageFaction faction) {
        for (net.minecraft.world.entity.Entity e : TestServer.overworld().m_8583_())
            if (e instanceof com.talhanation.recruits.entities.CommanderEntity c && c.m_5647_() != null
                    && faction.id.equals(c.m_5647_().m_5758_())
                    && com.example.villagerecruits.npcgroups.VillageNPCGroupManager.isLeader(TestServer.overworld(), c)) return c;
        return null;
    }

    /**
     * The click lands on the grid's first cell. With no filter and no inventory offered, that cell
     * holds nothing, so the callback never runs.
     */
    @Test
    void withoutJeiThePickerOffersNothingThePlayerDoesNotCarry() {
        List<String> picked = new java.util.ArrayList<>();
        new com.example.villagerecruits.client.ArmoryItemPicker("Ring", null, picked::add, () -> null)
                .m_6375_(-80, 31, 0); // the first cell of the grid
        assertTrue(picked.isEmpty(), picked.toString());
    }
}
