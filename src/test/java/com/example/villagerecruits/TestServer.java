package com.example.villagerecruits;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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

    private static List<String> sent() {
        List<Component> all = player().receivedMessages();
        List<String> out = new ArrayList<>();
        while (seen < all.size()) out.add(all.get(seen++).getString());
        return out;
    }
}
