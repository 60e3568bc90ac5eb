/*
 * Checks that with no gun mod loaded, every firearm path of the mod stands down, even for a
 * faction that has both firearm technologies researched. armedFaction builds such factions with
 * iron in stock. The tests then check the login report, the iron reserve, the recruit's goals and
 * the arming attempt. The server is started once before all the tests.
 */
package com.example.villagerecruits.firearms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.firearms.musket.AnyClassMusketGoal;
import com.example.villagerecruits.technology.Technology;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The firearm jobs that still run with Warium, TACZ and Musket Mod absent: they all stand down. */
class FirearmsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /** A faction that researched both firearm lines (e.g. before the gun mods were removed), with iron in stock. */
    private static VillageFaction armedFaction(String id, int iron) {
        VillageFaction f = VillageFactionManager.getOrCreate(id);
        // Both firearm research lines are set to levels greater than zero.
        f.techLevels.put(Technology.FIREARM_MACHINING, 1);
        f.techLevels.put(Technology.PRECISION_FIREARMS, 2);
        VillageEquipmentStock.add(TestServer.overworld(), f, "iron_ingot", iron);
        return f;
    }

    @Test
    void loginTellsThatNoGunModIsLoaded() {
        TestServer.ticks(0);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(TestServer.player()));
        List<String> lines = TestServer.ticks(0);
        assertTrue(lines.contains("[VillageRecruits Addon] MusketMod NOT found → Normal ranged mode"), lines.toString());
        assertTrue(lines.contains("[VillageRecruits Addon] TACZ NOT found → its firearms unavailable"), lines.toString());
        assertTrue(lines.contains("[VillageRecruits Addon] Warium NOT found → its firearms unavailable"), lines.toString());
        assertFalse(lines.stream().anyMatch(l -> l.contains("MusketMod internals")), lines.toString());
    }

    @Test
    void noIronIsHeldBackForGunsThatCannotBeBuilt() {
        VillageFaction f = armedFaction("fa_reserve", 30);
        // A merchant reserve of 5 is set directly, with no level passed.
        MerchantData.setReserve(null, f.id, "iron_ingot", 5);
        assertEquals(0, FirearmIronReserve.amount(f, "iron_ingot"));
        // 30 in stock minus the merchant's 5 is 25. No extra iron is held back for firearms, so
        // both spendable figures agree.
        assertEquals(25, VillageEquipmentStock.spendable(f, "iron_ingot"), "stock minus the merchant reserve only");
        assertEquals(VillageEquipmentStock.spendableIgnoringFirearmReserve(f, "iron_ingot"),
                VillageEquipmentStock.spendable(f, "iron_ingot"));
    }

    @Test
    void recruitsAreNeitherArmedNorGivenTheMusketGoal() {
        ServerLevel level = TestServer.overworld();
        VillageFaction f = armedFaction("fa_arm", 100);
        RecruitEntity recruit = ModEntityTypes.RECRUIT.get().m_20615_(level);
        recruit.m_6034_(400.5, 64, 400.5);
        level.m_7967_(recruit);
        // Once the recruit is in the level at 400.5, 64, 400.5, none of its goals is the musket
        // goal.
        assertFalse(recruit.f_21345_.m_148105_().stream().anyMatch(g -> g.m_26015_() instanceof AnyClassMusketGoal));

        StringBuilder log = new StringBuilder();
        assertFalse(FirearmArsenal.tryArm(level, f, recruit, log));
        // The log explains the refusal: neither Warium nor TACZ is usable or researched.
        assertTrue(log.toString().contains("firearm: locked (Warium usable=false/researched=false,"
                + " TACZ usable=false/researched=false)"), log.toString());
        assertTrue(recruit.m_21205_().m_41619_(), "nothing put in hand");
        // All 100 iron is still in stock, since a refused arming takes nothing.
        assertEquals(100, VillageEquipmentStock.plain(f, "iron_ingot"), "nothing paid");
        assertTrue(FirearmArsenal.purchasableGuns().isEmpty(), "no gun for the convoy armoury either");
    }
}
