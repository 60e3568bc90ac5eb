/*
 * Runs the armory with the system property standin.mods set to all, so accessory slots and the
 * item picker behave as if those mods were loaded. One test pins an accessory through ArmoryAccess
 * and applies the pins at once. Two others drive the server's scripted input (commands,
 * interactions, clicks at screen coordinates) through the armory screens and check the result on
 * the patrol leader. blueLions founds the player faction only when no leader exists yet, so those
 * tests share one faction, its leader and its cheat-mode setting.
 */
package com.example.villagerecruits.armory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.client.ArmoryItemPicker;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.curios.CuriosBridge;
import com.example.villagerecruits.economy.VillageEquipmentTiers;
import com.example.villagerecruits.events.VillageRecruitEvolution;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.CommanderEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** With the Curios and JEI stand-ins loaded: the armory's accessories column is worn by the troops, and the picker offers every item. */
class ArmoryStandInsTest {

    @BeforeAll
    static void start() throws Exception {
        // Set before the server starts so it is in place when the server loads.
        System.setProperty("standin.mods", "all");
        TestServer.start();
    }

    @Test
    void anAccessoryPinnedInTheArmoryIsWornByTheCommander() {
        ServerLevel level = TestServer.overworld();
        // The recruit slot names come back in this order.
        assertEquals(List.of("necklace", "back", "belt", "ring"), CuriosBridge.recruitSlots(level));
        assertTrue(CuriosBridge.fits(new ItemStack(Items.f_42415_), level, "ring"));
        // Fit is decided per slot: the same item fits the ring slot but not the necklace slot.
        assertFalse(CuriosBridge.fits(new ItemStack(Items.f_42415_), level, "necklace"), "a diamond is no necklace");

        VillageFaction faction = TestServer.foundVillage(new BlockPos(500, 64, 500), 1);
        // A commander is created and placed by hand next to the village, so the test need not wait
        // for one to spawn.
        CommanderEntity commander = ModEntityTypes.PATROL_LEADER.get().m_20615_(level);
        commander.m_6034_(503.5, 64, 500.5);
        level.m_7967_(commander);
        GearKey key = ArmoryAccess.keyFor(level, faction, commander, VillageEquipmentTiers.bestTierFor(faction));
        GearSet set = ArmoryAccess.editableGear(faction, key);
        set.curioList("ring").add("minecraft:diamond");
        ArmoryAccess.storeGear(level, faction, key, set);

        // Applies the stored pins at once instead of waiting for ticks, so the worn slot can be
        // read straight after.
        VillageRecruitEvolution.applyArmoryPins(level, faction, commander);
        ItemStack ring = CuriosBridge.worn(commander, "ring");
        assertEquals(Items.f_42415_, ring.m_41720_());
        // A single item is worn, not a stack.
        assertEquals(1, ring.m_41613_());
        // Only the pinned slot is filled. The necklace slot stays empty.
        assertTrue(CuriosBridge.worn(commander, "necklace").m_41619_());
    }

    @Test
    void theLeaderPinsAMusketAndAnAccessoryInHisArmoryAndHisPatrolLeaderCarriesThem() {
        VRConfig.COMMON.FIREARMS_ALL_RECRUIT_TYPES.set(true); // the admin's economy.toml edit: the commander may fire a musket
        AbstractRecruitEntity leader = blueLions();
        // Cheat mode and the firearms tech are granted before the armory screens are opened.
        for (String line : List.of("/vrcheat on", "/vrtech grant basic_firearms")) Main.input(line);
        assertNotNull(leader, "the village has its patrol leader");
        Main.input("interact " + leader.m_19879_());
        // Leader row's Gear, its weapon slot, the musket on the picker's seventh page, the back accessory, the first item fitting it.
        for (String line : List.of("scroll -1", "click Faction armory...", "click 383 67", "click 58 111", "click >", "click >",
                "click >", "click >", "click >", "click >", "click 195 156", "click 351 111", "click 141 84", "close", "tick 1200")) Main.input(line);
        // Read after the scripted 1200 ticks, which give the pins time to reach the leader.
        assertEquals("item.musketmod.musket", leader.m_21205_().m_41778_());
        assertEquals(Items.f_42454_, CuriosBridge.worn(leader, "back").m_41720_());
    }

    @Test
    void anIronSwordIsPricedByItsRecipesAndPinnedWithoutCheatMode() {
        AbstractRecruitEntity leader = blueLions();
        TestServer.command("vrcheat off"); // the other test may have turned it on
        // the Commander row's Gear, its weapon slot, the iron sword in the picker's third row
        for (String line : List.of("interact " + leader.m_19879_(), "scroll -1", "click Faction armory...", "click 383 91",
                "click 58 111", "click 213 120", "close")) Main.input(line);
        // The returned lines must hold the price charged, 2 iron ingots plus 1 WOOD from the
        // sword's recipes, and the record of the pin on the Commander melee page at tier 1.
        List<String> sent = TestServer.command("vrcheat");
        assertTrue(sent.contains("[Armory] Each one costs 2 minecraft:iron_ingot + 1 WOOD"), sent.toString());
        assertTrue(sent.contains("[Armory] Commander / Melee / T1: Melee weapon += minecraft:iron_sword"), sent.toString());
    }

    /** The README's player faction (its lines up to tick 40), founded once; its patrol leader. */
    private static AbstractRecruitEntity blueLions() {
        // The script runs only while no leader exists, so a second test reuses the faction founded
        // by the first.
        if (leader() == null) for (String line : List.of("/tp 205 -60 -98", "key faction_screen", "click Name", "type Blue Lions",
                "click Create", "/give @s minecraft:emerald 10", "key map_screen", "click 213 120", "click Claim this chunk", "close",
                "/give @s village_recruits:village_founding_block", "use 205 -61 -105", "/summon recruits:recruit 207 -60 -105",
                "/summon recruits:recruit 208 -60 -105", "/summon recruits:recruit 209 -60 -105", "tick 40")) Main.input(line);
        return leader();
    }

    /**
     * Scans every entity for a commander whose non-null m_5647_() result has "blue_lions" as its
     * m_5758_() value and that the group manager marks as leader. Returns null when none matches.
     */
    private static AbstractRecruitEntity leader() {
        ServerLevel level = TestServer.overworld();
        for (Entity e : level.m_8583_())
            if (e instanceof CommanderEntity c && c.m_5647_() != null && "blue_lions".equals(c.m_5647_().m_5758_())
                    && VillageNPCGroupManager.isLeader(level, c)) return c;
        return null;
    }

    @Test
    void withJeiThePickerOffersItemsThePlayerDoesNotCarry() {
        List<String> picked = new ArrayList<>();
        // The filter accepts only the one item, so the grid's first cell holds it and the click
        // passes its id to the callback.
        ArmoryItemPicker picker = new ArmoryItemPicker("Ring", s -> s.m_41720_() == Items.f_42415_, picked::add, () -> null);
        picker.m_6375_(-80, 31, 0); // the first cell of the grid
        assertEquals(List.of("minecraft:diamond"), picked);
    }
}
