/*
 * Tests on a live test server how the mod's blocks and the Service Marker behave once placed or
 * used. A merchant post is found only while its block stands, and the basic villager spawner
 * leaves one villager and air behind. The marker lays a landing pad that the station list reports,
 * and a sneaking use removes that station. A landing pad placed under a roof in a village is not
 * left in place. Each test works at its own distant coordinates so their blocks and entities don't
 * meet.
 */
package com.example.villagerecruits.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.ModBlocks;
import com.example.villagerecruits.ModItems;
import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.economy.merchant.MerchantPosts;
import com.example.villagerecruits.sky.service.ServiceStations;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the mod's plain blocks and the Service Marker do once they are set or used in the world. */
class ModBlocksTest {

    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        level = TestServer.overworld();
    }

    @Test
    void merchantPostIsKnownWhileItsBlockStands() {
        // The post is 5 blocks east and 2 south of the centre, and postFor(centre, 0) must return
        // exactly that position.
        BlockPos centre = new BlockPos(12000, 64, 12000), post = centre.m_7918_(5, 0, 2);
        level.m_46597_(post, ModBlocks.MERCHANT_POST.get().m_49966_());
        assertEquals(post, MerchantPosts.postFor(centre, 0));
        // Replacing the post with air must make the same lookup return null, so the lookup depends
        // on the block still standing.
        level.m_46597_(post, Blocks.f_50016_.m_49966_());
        assertNull(MerchantPosts.postFor(centre, 0));
    }

    @Test
    void basicVillagerSpawnerPutsAVillagerAndRemovesItself() {
        BlockPos at = new BlockPos(12500, 64, 12500);
        level.m_46597_(at, ModBlocks.BASIC_VILLAGER_SPAWNER.get().m_49966_());
        // Right after the spawner is set, its own position already reads as air: it removes itself
        // during placement.
        assertTrue(level.m_8055_(at).m_60795_());
        // Exactly one villager must be within 2 blocks of the spawner.
        assertEquals(1, level.m_45976_(Villager.class, new AABB(at).m_82400_(2)).size());
    }

    @Test
    void serviceMarkerLaysAPadOpensAStationAndSneakClosesIt() {
        TestServer.forceload(new BlockPos(13000, 0, 13000)); // the test area is kept loaded, as the player is away
        ServerPlayer p = TestServer.player();
        // The pad is expected one block above the clicked ground block.
        BlockPos ground = new BlockPos(13000, 63, 13000), pad = ground.m_7494_();
        level.m_46597_(ground, Blocks.f_50069_.m_49966_());
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SERVICE_MARKER.get()));
        // The same click, on the top face of the ground block, is reused for both uses of the
        // marker.
        UseOnContext click = new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(ground), Direction.UP, ground, false));
        // The finally block stops the sneaking and empties the hand again, because the shared
        // player is reused by other tests.
        try {
            ModItems.SERVICE_MARKER.get().m_6225_(click);
            assertEquals(ModBlocks.LANDING_PAD.get(), level.m_8055_(pad).m_60734_());
            List<String> out = TestServer.command("vrsky stations");
            // The station list must have a line with the pad's position value as the command
            // prints it, followed by a formatting code and "ok".
            assertTrue(out.stream().anyMatch(l -> l.contains(pad.m_123344_() + " \u00a7aok")), out.toString());

            // A use while sneaking, on the same spot, must take the station out of
            // ServiceStations.
            p.m_20260_(true);
            ModItems.SERVICE_MARKER.get().m_6225_(click);
            assertFalse(ServiceStations.STATIONS.containsKey(pad));
        } finally {
            p.m_20260_(false);
            p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    @Test
    void aLandingPadRefusedUnderARoofIsNotLeftStandingInAVillage() {
        TestServer.foundVillage(new BlockPos(14005, -60, 14005), 3);
        TestServer.ticks(40);
        // The team name follows the founding position 14005, -60, 14005, which puts the player in
        // that village's faction.
        TestServer.command("team join village_14005_-60_14005");
        // Stone at y -57 sits three blocks above where the pad would go (y -60), which makes the
        // roof.
        TestServer.command("setblock 14012 -57 14012 minecraft:stone");
        TestServer.command("give @s village_recruits:landing_pad");
        // The use targets the block at y -61, so a pad would be set at y -60. That spot must still
        // be air afterwards.
        Main.input("use 14012 -61 14012");
        assertTrue(level.m_8055_(new BlockPos(14012, -60, 14012)).m_60795_());
    }
}
