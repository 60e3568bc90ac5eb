package com.example.villagerecruits;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.example.villagerecruits.data.VillageFoundingData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModBlocks;
import com.talhanation.recruits.init.ModEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Starts the mod once per test JVM the way the host does (the launcher's own start: mods.toml, the
 * real VillageRecruitsMod, its subscribers, server start, an operator player logged in), with its
 * config files in a fresh folder. Each test class runs in its own JVM (see the pom).
 */
public final class TestServer {
    private static int seen;

    private TestServer() {}

    public static synchronized MinecraftServer start() throws Exception {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            System.setProperty("fml.configDir", Files.createTempDirectory("vr-config").toString());
            Main.start();
        }
        return ServerLifecycleHooks.getCurrentServer();
    }

    public static ServerPlayer player() {
        return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_().get(0);
    }

    public static ServerLevel overworld() {
        return ServerLifecycleHooks.getCurrentServer().m_129783_();
    }

    /** Runs a command line (without its slash) as the player; returns the lines it was sent meanwhile. */
    public static List<String> command(String line) {
        Main.runCommand(line);
        return sent();
    }

    /** Runs n server ticks; returns the lines the player was sent meanwhile. */
    public static List<String> ticks(int n) {
        for (int i = 0; i < n; i++) Main.tick();
        return sent();
    }

    /** Founds an AI village the mod's way: the founding block authorises the spot, wild recruits join beside it. */
    public static VillageFaction foundVillage(BlockPos center, int recruits) {
        ServerLevel level = overworld();
        level.m_46597_(center, ModBlocks.RECRUIT_BLOCK.get().m_49966_());
        VillageFoundingData.get(level).authorize(center);
        for (int i = 0; i < recruits; i++) joinRecruit(center.m_7918_(2 + i, 0, 0));
        return VillageFactionManager.getFactionOwningNearestCenter(level, center);
    }

    /** A wild recruit at the middle of a block, joining the level as the host makes it join. */
    public static RecruitEntity joinRecruit(BlockPos at) {
        ServerLevel level = overworld();
        RecruitEntity r = ModEntityTypes.RECRUIT.get().m_20615_(level);
        r.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        level.m_7967_(r);
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(r, level));
        return r;
    }

    private static List<String> sent() {
        List<Component> all = player().receivedMessages();
        List<String> out = new ArrayList<>();
        while (seen < all.size()) out.add(all.get(seen++).getString());
        return out;
    }
}
