/*
 * Exercises the mod's event subscribers on one shared test server, either by posting events
 * straight to the Forge bus or by running commands and ticks, and then checks the chat lines, the
 * event outcomes and the world blocks that result. The server is started once before all the
 * tests, so each test uses its own faction id and its own distant coordinates. Any config value a
 * test changes is put back in a finally block.
 */
package com.example.villagerecruits.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.BowmanEntity;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Forge-bus subscribers the mod registers, fired by the events the game posts. */
class VREventsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Returns only the lines this login produces. The first ticks(0) call is made and its result
     * dropped, so output from earlier calls is not searched by the caller.
     */
    private static List<String> login() {
        TestServer.ticks(0);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(TestServer.player()));
        return TestServer.ticks(0);
    }

    @Test
    void loginWarnsOperatorsOfOutdatedSettingsOnly() {
        // With the settings at their current values, the integrity line appears and none of the
        // three outdated-setting warnings does.
        List<String> clean = login();
        assertTrue(clean.contains("[VillageRecruits Addon] Integrity check passed"), clean.toString());
        assertFalse(clean.stream().anyMatch(l -> l.contains("minDistanceFromOtherCenters")
                || l.contains("animalHardCap") || l.contains("Road settings")), clean.toString());

        // Keeps the current values so the outer finally can restore them; otherwise 200, 12 and
        // false would stay set for every later test on the shared server.
        int distance = VRConfig.COMMON.EXPANSION_MIN_DISTANCE.get();
        int cap = VRConfig.COMMON.ANIMAL_HARD_CAP.get();
        boolean stairs = VRConfig.COMMON.ROAD_STEP_STAIRS.get();
        VRConfig.COMMON.EXPANSION_MIN_DISTANCE.set(200);
        VRConfig.COMMON.ANIMAL_HARD_CAP.set(12);
        VRConfig.COMMON.ROAD_STEP_STAIRS.set(false);
        try {
            List<String> lines = login();
            // Each warning echoes the value it found, for example "minDistanceFromOtherCenters is
            // 200" for the value set above.
            assertTrue(lines.stream().anyMatch(l -> l.contains("minDistanceFromOtherCenters is 200")), lines.toString());
            assertTrue(lines.stream().anyMatch(l -> l.contains("animalHardCap is 12")), lines.toString());
            assertTrue(lines.contains("[VillageRecruits Addon] Road settings from an older version: stepStairs=false (bare ledges)"),
                    lines.toString());

            ServerPlayer sp = TestServer.player();
            int level = sp.permissionLevel();
            // At permission level 0 the same outdated values must give no warning, only the
            // integrity line. The original level is restored in the inner finally, before the
            // config is reset.
            sp.setPermissionLevel(0);
            try {
                List<String> plain = login();
                assertTrue(plain.contains("[VillageRecruits Addon] Integrity check passed"), plain.toString());
                assertFalse(plain.stream().anyMatch(l -> l.contains("minDistanceFromOtherCenters")
                        || l.contains("animalHardCap") || l.contains("Road settings")), plain.toString());
            } finally {
                sp.setPermissionLevel(level);
            }
        } finally {
            VRConfig.COMMON.EXPANSION_MIN_DISTANCE.set(distance);
            VRConfig.COMMON.ANIMAL_HARD_CAP.set(cap);
            VRConfig.COMMON.ROAD_STEP_STAIRS.set(stairs);
        }
    }

    @Test
    void recruitsTakeNoDamageFromDropsTheyPathOff() {
        RecruitEntity recruit = ModEntityTypes.RECRUIT.get().m_20615_(TestServer.overworld());
        int drop = VRConfig.COMMON.RECRUIT_MAX_PATH_DROP.get();
        // Forge's post returns true when a subscriber cancelled the event. A fall of exactly the
        // configured maximum path drop is cancelled, one block more is not, and a player's fall is
        // left alone.
        assertTrue(MinecraftForge.EVENT_BUS.post(new LivingFallEvent(recruit, drop, 1.0F)));
        assertFalse(MinecraftForge.EVENT_BUS.post(new LivingFallEvent(recruit, drop + 1, 1.0F)));
        assertFalse(MinecraftForge.EVENT_BUS.post(new LivingFallEvent(TestServer.player(), 1.0F, 1.0F)));
    }

    @Test
    void paperRecruitKitsArePaidInIronAndRefunded() {
        VillageFaction f = VillageFactionManager.getOrCreate("kits");
        // 9 iron in stock. The tier-2 kit pays 2 + 5 = 7 of it, leaving the 2 checked below, and
        // the refund brings the stock back to 9.
        VillageEquipmentStock.add(TestServer.overworld(), f, "iron_ingot", 9);
        // Tier 2: iron sword (2) and helmet (5) are paid, the iron boots (4) no longer are.
        List<ItemStack> kit = VillageRecruitEvolution.buyAbstractKit(TestServer.overworld(), f, 2);
        assertEquals(List.of(Items.f_42383_, Items.f_42468_, Items.f_42407_, Items.f_42462_),
                kit.stream().map(ItemStack::m_41720_).toList());
        assertEquals(2, VillageEquipmentStock.get(f, "iron_ingot"));
        VillageRecruitEvolution.refundAbstractKit(TestServer.overworld(), f, kit);
        assertEquals(9, VillageEquipmentStock.get(f, "iron_ingot"));
    }

    @Test
    void anIronUpgradeKeepsABowmansBow() {
        ServerLevel level = TestServer.overworld();
        VillageFaction f = VillageFactionManager.getOrCreate("bows");
        VillageEquipmentStock.add(level, f, "iron_ingot", 40);
        BowmanEntity r = ModEntityTypes.BOWMAN.get().m_20615_(level);
        r.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
        // prepareForDeploy is given the recruit's id rather than the entity, so the bowman is put
        // in the level first.
        level.m_7967_(r);
        VillageRecruitEvolution.prepareForDeploy(level, f, r.m_20148_());
        // The upgrade must leave the main-hand item the bowman was given while still filling the
        // head slot.
        assertEquals(Items.f_42411_, r.m_21205_().m_41720_());
        assertEquals(Items.f_42468_, r.m_6844_(EquipmentSlot.HEAD).m_41720_());
    }

    @Test
    void spawnZoneOfACapitalAndOfASecondaryVillage() {
        VillageFaction f = VillageFactionManager.getOrCreate("zones");
        f.center = new BlockPos(-300, 64, -300);
        BlockPos outpost = new BlockPos(-600, 64, -300);
        // A centre 300 blocks from the capital's main centre gets the village radius, while the
        // main centre itself gets the block radius.
        f.addCenterIfAbsent(outpost);
        assertEquals(VRConfig.COMMON.MOB_SPAWN_BLOCK_RADIUS.get(), MobSpawnProtection.radiusFor(f, f.center));
        assertEquals(VRConfig.COMMON.MOB_SPAWN_VILLAGE_RADIUS.get(), MobSpawnProtection.radiusFor(f, outpost));
    }

    @Test
    void creepersBlastBreaksNoVillageBlockButCratersOutside() {
        BlockPos center = new BlockPos(3005, -60, 3005);
        TestServer.foundVillage(center, 3);
        ServerLevel level = TestServer.overworld();
        // a stone, a villager for the creeper to go for and the creeper: in the claim (out of the garrison's reach), then past it
        BlockPos inside = center.m_7918_(20, 0, 35), outside = center.m_7918_(20, 0, 85);
        List<Entity> creepers = new ArrayList<>();
        // For each spot: a stone block, a villager 3 blocks further along z for the creeper to go
        // for, and a creeper 1 block past the stone.
        for (BlockPos at : List.of(inside, outside)) {
            TestServer.command("setblock " + at.m_123341_() + " -60 " + at.m_123343_() + " minecraft:stone");
            TestServer.command("summon minecraft:villager " + at.m_123341_() + " -60 " + (at.m_123343_() + 3));
            String summoned = String.join("", TestServer.command("summon minecraft:creeper " + at.m_123341_() + " -60 " + (at.m_123343_() + 1)));
            // The regex keeps only the digits inside "(id N)" from the summon reply, and that
            // number is used to look the creeper up in the level.
            creepers.add(level.m_6815_(Integer.parseInt(summoned.replaceAll(".*\\(id (\\d+)\\)", "$1"))));
        }
        // Runs at most 20 rounds of 10 ticks, so 200 ticks, and stops early once both creepers are
        // gone.
        for (int i = 0; i < 20 && creepers.stream().anyMatch(c -> !c.m_213877_()); i++) TestServer.ticks(10);
        assertTrue(creepers.stream().allMatch(c -> c.m_146911_() == Entity.RemovalReason.DISCARDED), "both exploded");
        // Outside the claim, both the stone and the block under it must be air, which shows the
        // blast really cratered.
        assertTrue(level.m_8055_(outside).m_60795_() && level.m_8055_(outside.m_7495_()).m_60795_(), "the blast outside the village craters");
        assertTrue(level.m_8055_(inside).m_60713_(Blocks.f_50069_), "the village's stone stands");
        assertTrue(level.m_8055_(inside.m_7495_()).m_60713_(Blocks.f_50440_), "and its ground");
    }

    @Test
    void aStrangersBucketTakesNoWaterFromAVillageButDoesOutsideIt() {
        ServerLevel level = TestServer.overworld();
        TestServer.foundVillage(new BlockPos(1200, -60, 1200), 2);
        // The inside water is 5 blocks west and 9 south of the centre and one block below it. The
        // outside water is the same spot 100 blocks further west.
        BlockPos inside = new BlockPos(1195, -61, 1209), outside = new BlockPos(1095, -61, 1209);
        TestServer.command("setblock 1195 -61 1209 minecraft:water");
        TestServer.command("setblock 1095 -61 1209 minecraft:water");
        TestServer.command("give @s minecraft:bucket");
        Main.input("use 1195 -61 1209");
        // The refusal comes back as a chat line, read from the ticks output.
        assertTrue(String.join("\n", TestServer.ticks(0)).contains("only the faction leader can take fluids"));
        assertEquals(Blocks.f_49990_, level.m_8055_(inside).m_60734_(), "the village keeps its water");
        Main.input("use 1095 -61 1209");
        assertTrue(level.m_8055_(outside).m_60795_(), "taken outside the village");
        // After the outside use, the held item must have changed to the one the bucket becomes
        // when it takes water.
        assertEquals(Items.f_42447_, TestServer.player().m_21205_().m_41720_());
        // Empties the inventory so later tests do not start with this bucket in hand.
        TestServer.player().m_150109_().m_6211_();
    }

    @Test
    void anEndermanTakesNoBlockInAVillageButDoesOutsideIt() {
        ServerLevel level = TestServer.overworld();
        TestServer.foundVillage(new BlockPos(1200, -60, 1600), 2);
        // Each stands on a lone dirt block, the only block within its reach that it could hold.
        BlockPos inside = new BlockPos(1195, -60, 1609), outside = new BlockPos(1095, -60, 1609);
        for (BlockPos at : new BlockPos[] {inside, outside}) {
            TestServer.command("setblock " + at.m_123341_() + " -60 " + at.m_123343_() + " minecraft:dirt");
            TestServer.command("summon minecraft:enderman " + at.m_123341_() + " -59 " + at.m_123343_());
        }
        // 3000 ticks at least: a chance in 540 a tick, an enderman free to take its block has all but surely taken it.
        for (int i = 0; i < 60 && (i < 30 || !level.m_8055_(outside).m_60795_()); i++) TestServer.ticks(100);
        assertTrue(level.m_8055_(outside).m_60795_(), "the enderman outside took its block");
        // The village's dirt must still be in place after all those ticks.
        assertEquals(Blocks.f_50493_, level.m_8055_(inside).m_60734_(), "the one in the village took none");
    }
}
