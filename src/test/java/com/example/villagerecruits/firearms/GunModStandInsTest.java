/*
 * Boots the shared test server with the property standin.mods set to all, then checks the gun mods
 * three ways. The login messages the player received must name each mod as found.
 * FirearmArsenal.tryArm must equip a recruit from a village's stock, picking the gun family by the
 * technology that village holds. A bowman's goals must load a musket from inventory slot 6. The
 * last test drives the server by console lines instead, founding a village and granting
 * basic_firearms by command. Every test works at its own far-apart coordinates, and bowman spawns
 * each recruit on a forceloaded block.
 */
package com.example.villagerecruits.firearms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.firearms.musket.AnyClassMusketGoal;
import com.example.villagerecruits.technology.Technology;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.BowmanEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** With the Musket Mod, Warium and TACZ stand-ins loaded, the login finds them and the arsenal arms village troops. */
class GunModStandInsTest {

    @BeforeAll
    static void start() throws Exception {
        // Set ahead of TestServer.start so the value is already in place when the server comes up;
        // @BeforeAll runs this once for the whole class.
        System.setProperty("standin.mods", "all");
        TestServer.start();
    }

    @Test
    void loginFindsTheGunMods() {
        // Each received chat component is flattened to its plain string so whole lines can be
        // matched with contains; the full list is the failure message, so a mismatch shows what
        // did arrive.
        List<String> lines = TestServer.player().receivedMessages().stream().map(c -> c.getString()).toList();
        assertTrue(lines.contains("[VillageRecruits Addon] MusketMod internals resolved → Rifling / Gunsmith Mastery ACTIVE"), lines.toString());
        assertTrue(lines.contains("[VillageRecruits Addon] TACZ + Recruits TACZ detected → TACZ firearms ENABLED for villages"), lines.toString());
        assertTrue(lines.contains("[VillageRecruits Addon] Warium + Recruits Warium detected → Warium firearms ENABLED for villages"), lines.toString());
    }

    @Test
    void theArsenalBuildsAWariumGunAndATaczGunForVillageRecruits() {
        ServerLevel level = TestServer.overworld();
        VillageFaction machinists = TestServer.foundVillage(new BlockPos(600, -60, 600), 1);
        // Only FIREARM_MACHINING is set here, and the assertions below expect a gun from the
        // crusty_chunks namespace; the second village sets PRECISION_FIREARMS instead and expects
        // a TACZ gun.
        machinists.techLevels.put(Technology.FIREARM_MACHINING, 1);
        // 100 each of iron, gold and diamond; afterwards the test only asks that iron fell below
        // 100, so the exact price is left open.
        VillageEquipmentStock.add(level, machinists, "iron_ingot", 100);
        VillageEquipmentStock.add(level, machinists, "gold_ingot", 100);
        VillageEquipmentStock.add(level, machinists, "minecraft:diamond", 100);
        AbstractRecruitEntity warium = bowman(new BlockPos(603, -60, 600));
        StringBuilder log = new StringBuilder();
        // tryArm writes its account into the StringBuilder, which serves as the failure message of
        // the assertions that follow.
        assertTrue(FirearmArsenal.tryArm(level, machinists, warium, log), log.toString());
        // The registry key of the item on the stack that m_21205_ returns; one part of it must
        // equal crusty_chunks.
        ResourceLocation held = ForgeRegistries.ITEMS.getKey(warium.m_21205_().m_41720_());
        assertEquals("crusty_chunks", held.m_135827_(), log.toString());
        assertTrue(FirearmArsenal.isAdvancedFirearm(warium.m_21205_()));
        assertTrue(VillageEquipmentStock.plain(machinists, "iron_ingot") < 100, "paid from the stock");

        // A second village at 800,800 with PRECISION_FIREARMS at 2 and the same 100-each stock, to
        // take the TACZ path.
        VillageFaction precision = TestServer.foundVillage(new BlockPos(800, -60, 800), 1);
        precision.techLevels.put(Technology.PRECISION_FIREARMS, 2);
        VillageEquipmentStock.add(level, precision, "iron_ingot", 100);
        VillageEquipmentStock.add(level, precision, "gold_ingot", 100);
        VillageEquipmentStock.add(level, precision, "minecraft:diamond", 100);
        AbstractRecruitEntity tacz = bowman(new BlockPos(803, -60, 800));
        // A fresh log, so the attachment check below reads only this arming's messages.
        log = new StringBuilder();
        assertTrue(FirearmArsenal.tryArm(level, precision, tacz, log), log.toString());
        ItemStack gun = tacz.m_21205_();
        // taczGunIdOf must give a non-null id for the stack, and TACZ must know that id.
        ResourceLocation gunId = FirearmArsenal.taczGunIdOf(gun);
        assertNotNull(gunId, log.toString());
        assertTrue(FirearmArsenal.taczKnowsGun(gunId) && FirearmArsenal.isAdvancedFirearm(gun));
        // Slot 6 must hold a full 64 of tacz:ammo; the musket test below also expects its
        // cartridges in slot 6.
        ItemStack ammo = tacz.getInventory().m_8020_(6);
        assertEquals("tacz:ammo", String.valueOf(ForgeRegistries.ITEMS.getKey(ammo.m_41720_())));
        assertEquals(64, ammo.m_41613_());
        // Every gun but rpg7 must have logged an attachment line naming its id.
        if (!gunId.m_135815_().equals("rpg7")) assertTrue(log.toString().contains("attachment(s) to " + gunId), log.toString());
        // isSquadAutomatic must be true exactly when the gun is m249 and false for any other, so
        // the check holds whichever gun the arsenal picked.
        assertEquals(gunId.m_135815_().equals("m249"), FirearmArsenal.isSquadAutomatic(tacz));
    }

    @Test
    void aBowmanLoadsHisMusketThroughTheMusketGoal() {
        AbstractRecruitEntity musketeer = bowman(new BlockPos(1000, -60, 1000));
        // The goal selector's entries are scanned before any musket is given, so a plain bowman
        // must already carry the musket goal.
        assertTrue(musketeer.f_21345_.m_148105_().stream().anyMatch(g -> g.m_26015_() instanceof AnyClassMusketGoal));
        musketeer.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("musketmod", "musket"))));
        // Four cartridges in slot 6; after 60 ticks exactly one must be used, leaving 3, and the
        // musket's tag must read loaded as true.
        musketeer.getInventory().m_6836_(6, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("musketmod", "cartridge")), 4));
        TestServer.ticks(60);
        assertEquals(3, musketeer.getInventory().m_8020_(6).m_41613_(), "one cartridge loaded");
        assertTrue(musketeer.m_21205_().m_41783_().m_128471_("loaded"));
    }

    @Test
    void aVillageWithBasicFirearmsArmsItsCrossbowmenWithMuskets() {
        ServerLevel level = TestServer.overworld();
        // Drives the server through console input: teleport, take a founding block, use it at
        // 1205,-60,1205, summon four crossbowmen beside it, then tick 40 for the village to form.
        for (String line : List.of("/tp 1205 -60 1200", "/give @s village_recruits:village_founding_block", "use 1205 -60 1205",
                "/summon recruits:crossbowman 1207 -60 1205", "/summon recruits:crossbowman 1208 -60 1205",
                "/summon recruits:crossbowman 1209 -60 1205", "/summon recruits:crossbowman 1210 -60 1205", "tick 40"))
            net.minecraft.server.Main.input(line);
        // The village is looked up by the center nearest the used block, since the console lines
        // give back no id.
        VillageFaction village = com.example.villagerecruits.faction.VillageFactionManager.getFactionOwningNearestCenter(level, new BlockPos(1205, -60, 1205));
        // The first crossbowman found around 1208,-60,1205; the four were summoned at x 1207 to
        // 1210, so any of them fits.
        AbstractRecruitEntity crossbowman = level.m_45976_(com.talhanation.recruits.entities.CrossBowmanEntity.class,
                new net.minecraft.world.phys.AABB(new BlockPos(1208, -60, 1205)).m_82400_(8)).get(0);
        // The player joins the village's team before the grant; after 60 ticks the crossbowman
        // must hold the musketmod musket by its description id and carry at least one cartridge.
        TestServer.command("team join " + village.id);
        TestServer.command("vrtech grant basic_firearms");
        TestServer.ticks(60);
        assertEquals("item.musketmod.musket", crossbowman.m_21205_().m_41778_());
        assertTrue(crossbowman.getInventory().m_18947_(ForgeRegistries.ITEMS.getValue(new ResourceLocation("musketmod", "cartridge"))) > 0);
    }

    /**
     * Spawns an unowned bowman centred on the block (x and z plus 0.5), after forceloading it so
     * he keeps running while the test waits.
     */
    private static AbstractRecruitEntity bowman(BlockPos at) {
        ServerLevel level = TestServer.overworld();
        TestServer.forceload(at); // on the ground, kept loaded
        BowmanEntity r = ModEntityTypes.BOWMAN.get().m_20615_(level);
        r.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        level.m_7967_(r);
        return r;
    }
}
