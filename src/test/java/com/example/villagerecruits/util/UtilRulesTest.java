/*
 * Runs a set of the mod's helper rules on one test server, started once for the whole class: the
 * mod integrity check, turning a villager into a recruit, equipping a recruit, the storage block
 * lists, the world border and spawn keep-out checks, and teleporting with an escort. The tests
 * share that server's overworld and the common config values in VRConfig.COMMON. Some tests put
 * their config values back at the end. Others leave values set, such as the elite spawn chance and
 * the escort-follow switch, and later tests in the same JVM see them.
 */
package com.example.villagerecruits.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.ModBlocks;
import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talhanation.recruits.entities.RecruitEntity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UtilRulesTest {

    /**
     * Runs once before any test of this class, so every test here works on the same server and
     * world.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void integrityCheckPassesOnThisBuild() {
        // The problems list is the failure message, so a failing run shows what the check
        // reported; the next line also requires that list to be empty whenever passed() is true.
        assertTrue(ModIntegrityCheck.passed(), ModIntegrityCheck.problems().toString());
        assertTrue(ModIntegrityCheck.problems().isEmpty());
    }

    /** The same check, loaded afresh, reads a mixin config that names a class the build lacks. */
    @Test
    @SuppressWarnings("unchecked")
    void integrityCheckFailsWhenAMixinNamedInTheConfigIsMissing() throws Exception {
        // Reads the real mixin config through the loader that loaded the check, then adds one
        // entry naming a class that does not exist. The changed copy is written to a temporary
        // folder, and only the isolated loader below hands that copy out.
        String config = "village_recruits.mixins.json";
        ClassLoader parent = ModIntegrityCheck.class.getClassLoader();
        JsonObject json;
        try (InputStream in = parent.getResourceAsStream(config)) {
            json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // With one name added, the test expects exactly one problem, and the assertion at the end
        // expects it under the full name com.example.villagerecruits.mixin.NoSuchRecruitMixin.
        json.getAsJsonArray("mixins").add("NoSuchRecruitMixin");
        Path dir = Files.createTempDirectory("vr-mixins");
        Files.writeString(dir.resolve(config), json.toString());
        String checkName = ModIntegrityCheck.class.getName();
        // A child loader that defines the check class itself from the parent's bytes. Its static
        // state is therefore worked out afresh, instead of reusing the copy the first test already
        // ran. Every other class comes from the parent.
        ClassLoader isolated = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // The prefix match also takes nested classes such as ModIntegrityCheck$1, so they
                // link against the fresh copy and not the parent's one.
                if (!name.startsWith(checkName)) return super.loadClass(name, resolve);
                // The lock and findLoadedClass make a repeat request return the class already
                // defined; calling defineClass twice for one name in one loader throws a
                // LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c != null) return c;
                    try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] b = in.readAllBytes();
                        return defineClass(name, b, 0, b.length);
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }

            @Override
            public URL getResource(String name) {
                try {
                    // Only the config's name is redirected to the temporary copy. In the JDK's
                    // ClassLoader, getResourceAsStream opens the URL that getResource returns, so
                    // it sees the changed copy too.
                    return name.equals(config) ? dir.resolve(config).toUri().toURL() : super.getResource(name);
                } catch (java.net.MalformedURLException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // loadClass does not initialize the class; the first static call below does, inside the
        // isolated loader.
        Class<?> check = isolated.loadClass(checkName);
        // Reflection is needed because this Class object differs from the ModIntegrityCheck the
        // test was compiled against, so a direct call or a cast would reach the parent's copy.
        assertFalse((Boolean) check.getMethod("passed").invoke(null));
        List<String> problems = (List<String>) check.getMethod("problems").invoke(null);
        assertEquals(1, problems.size(), problems.toString());
        assertTrue(problems.get(0).contains("com.example.villagerecruits.mixin.NoSuchRecruitMixin"), problems.get(0));
    }

    @Test
    void villagerIsConscriptedIntoARecruitInItsPlace() {
        ServerLevel level = TestServer.overworld();
        Villager villager = EntityType.f_20492_.m_20615_(level);
        villager.m_7678_(300.5, 64, 300.5, 90f, 0f);
        villager.m_6593_(Component.m_237113_("Gino"));
        // A recruit joining rolls the elite chance, and an elite takes an elite's name: none rolled here.
        com.example.villagerecruits.config.VRConfig.COMMON.ELITE_SPAWN_CHANCE.set(0.0);
        level.m_7967_(villager);

        // The villager has already joined the level, so convert works on a live entity in the
        // world.
        RecruitEntity recruit = VillagerToRecruit.convert(level, villager);

        assertNotNull(recruit);
        assertTrue(villager.m_213877_(), "villager removed");
        boolean joined = false;
        // Checks by identity over every entity of the level, so a second recruit with the same
        // data would not count.
        for (var e : level.m_142646_().m_142273_()) joined |= e == recruit;
        assertTrue(joined, "recruit joined the level");
        // Only x and z are compared, with a tolerance of 1e-9; height is left unchecked.
        assertEquals(300.5, recruit.m_20185_(), 1e-9);
        assertEquals(300.5, recruit.m_20189_(), 1e-9);
        assertEquals("Gino", recruit.m_7770_().getString());
        // After the first conversion removed the villager, a second call returns null and does not
        // make another recruit.
        assertEquals(null, VillagerToRecruit.convert(level, villager), "a removed villager is not converted twice");
    }

    @Test
    void equipPutsTheSameStackOnTheSlotAndItsBackpackMirror() {
        ServerLevel level = TestServer.overworld();
        // The recruit is never added to the level; equip is checked on a bare entity.
        RecruitEntity recruit = com.talhanation.recruits.init.ModEntityTypes.RECRUIT.get().m_20615_(level);
        ItemStack sword = new ItemStack(Items.f_42383_);
        RecruitEquip.equip(recruit, EquipmentSlot.MAINHAND, sword);
        assertSame(sword, recruit.m_6844_(EquipmentSlot.MAINHAND));
        // The same stack instance must also sit in the inventory slot that getInventorySlotIndex
        // gives for the main hand; assertSame fails on a copy.
        assertSame(sword, recruit.getInventory().m_8020_(recruit.getInventorySlotIndex(EquipmentSlot.MAINHAND)));
        // A null stack empties both places, so both then report an empty stack rather than null.
        RecruitEquip.equip(recruit, EquipmentSlot.MAINHAND, null);
        assertTrue(recruit.m_6844_(EquipmentSlot.MAINHAND).m_41619_());
        assertTrue(recruit.getInventory().m_8020_(recruit.getInventorySlotIndex(EquipmentSlot.MAINHAND)).m_41619_());
    }

    @Test
    void storageListsMatchIdsAndWildcardsAndAreReReadAfterReset() {
        var post = ModBlocks.MERCHANT_POST.get().m_49966_();
        // The rule's answers are cached, so each change to these lists counts only after
        // StorageBlocks.reset().
        VRConfig.COMMON.STORAGE_BLOCKS_EXTRA.set(List.of());
        VRConfig.COMMON.STORAGE_DENIED_CONTAINERS.set(List.of("village_recruits:merchant_post"));
        StorageBlocks.reset();
        assertFalse(StorageBlocks.isStorage(post));
        assertTrue(StorageBlocks.isDeniedContainer(post));
        VRConfig.COMMON.STORAGE_BLOCKS_EXTRA.set(List.of("village_recruits:*"));
        // Without a reset, the wildcard added just before has no effect yet.
        assertFalse(StorageBlocks.isStorage(post), "answer cached until reset");
        StorageBlocks.reset();
        assertTrue(StorageBlocks.isStorage(post));
        // Empties both lists and resets again, so later tests start with empty lists.
        VRConfig.COMMON.STORAGE_BLOCKS_EXTRA.set(List.of());
        VRConfig.COMMON.STORAGE_DENIED_CONTAINERS.set(List.of());
        StorageBlocks.reset();
    }

    @Test
    void worldBorderAndSpawnKeepOutRefuseFoundingNearThem() {
        ServerLevel level = TestServer.overworld();
        VRConfig.COMMON.RESPECT_WORLD_BORDER.set(true);
        VRConfig.COMMON.WORLD_BORDER_VILLAGE_MARGIN.set(64);
        // edge is the border's maxX cut to an int. With a margin of 64, edge - 100 lies 100 blocks
        // inside and is allowed, while edge - 10 lies only 10 inside and is refused.
        int edge = (int) level.m_6857_().maxX();
        assertTrue(VRWorldBorder.canFoundVillage(level, edge - 100, 0));
        assertFalse(VRWorldBorder.canFoundVillage(level, edge - 10, 0), "within the margin");
        // Five blocks beyond the border, building is refused as well.
        assertFalse(VRWorldBorder.canBuildAt(level, new BlockPos(edge + 5, 64, 0)));
        VRConfig.COMMON.RESPECT_WORLD_BORDER.set(false);
        assertTrue(VRWorldBorder.canFoundVillage(level, edge - 10, 0), "rule off");

        VRConfig.COMMON.AVOID_WORLD_SPAWN_CHUNKS.set(true);
        VRConfig.COMMON.WORLD_SPAWN_KEEPOUT_CHUNKS.set(4);
        BlockPos spawn = level.m_220360_();
        // With a keep-out of 4 chunks, 4 * 16 = 64 blocks east of spawn is refused and 6 * 16 = 96
        // blocks is allowed; the distance of 5 chunks is not tested, so the exact edge is not
        // pinned here.
        assertFalse(VRSpawnChunks.canFoundVillage(level, spawn.m_7918_(4 * 16, 0, 0)));
        assertTrue(VRSpawnChunks.canFoundVillage(level, spawn.m_7918_(6 * 16, 0, 0)));
        VRConfig.COMMON.AVOID_WORLD_SPAWN_CHUNKS.set(false);
        // With the rule off, even the spawn point itself is allowed.
        assertTrue(VRSpawnChunks.canFoundVillage(level, spawn));
    }

    /** An escort taken along by a teleport follows its player on arrival, unless teleportEscortFollows is off. */
    @Test
    void teleportedEscortFollowsItsPlayerOnlyWhileTeleportEscortFollowsIsOn() {
        ServerLevel level = TestServer.overworld();
        net.minecraft.server.level.ServerPlayer player = TestServer.player();
        RecruitEntity r = com.talhanation.recruits.init.ModEntityTypes.RECRUIT.get().m_20615_(level);
        // The recruit stands one block from the player, is owned by the player and holds its own
        // position, so it is in reach for the escort and has a standing order to keep or drop.
        r.m_6034_(player.m_20185_() + 1, player.m_20186_(), player.m_20189_());
        r.setOwnerUUID(java.util.Optional.of(player.m_20148_()));
        r.setHoldPos(r.m_20182_());
        r.setShouldHoldPos(true);
        level.m_7967_(r);
        BlockPos[] targets = {new BlockPos(6000, 64, 6000), new BlockPos(6100, 64, 6000)};
        for (BlockPos t : targets) TestServer.forceload(t); // the destinations are loaded, so the escort arrives at once
        for (BlockPos t : targets) {
            // Lays a 13 by 13 square of one block state, one block below each target (offsets -6
            // to 6), giving the arrivals ground to stand on.
            for (BlockPos p : BlockPos.m_121940_(t.m_7918_(-6, -1, -6), t.m_7918_(6, -1, 6))) {
                level.m_46597_(p, net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
            }
        }
        VRConfig.COMMON.TELEPORT_ESCORT_FOLLOWS.set(false);
        // The result is expected to be 1, with the single recruit beside the player; the meaning
        // of the 16 and 2.0 arguments is not checked here.
        assertEquals(1, EscortTeleport.teleportWithEscort(level, player, targets[0], 16, 2.0));
        assertTrue(r.getShouldHoldPos(), "keeps its standing order");
        // The second teleport goes to a target 100 blocks from the first, so with the switch on
        // the recruit takes part in a fresh move.
        VRConfig.COMMON.TELEPORT_ESCORT_FOLLOWS.set(true);
        assertEquals(1, EscortTeleport.teleportWithEscort(level, player, targets[1], 16, 2.0));
        assertFalse(r.getShouldHoldPos());
        // With the switch on, holding is cleared and the follow state becomes 1.
        assertEquals(1, r.getFollowState());
    }
}
