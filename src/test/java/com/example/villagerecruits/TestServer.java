package com.example.villagerecruits;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.RecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Starts the mod once per test JVM the way the host does (the launcher's own start: mods.toml, the
 * real VillageRecruitsMod, its subscribers, server start, an operator player logged in), with its
 * config files and world in fresh folders (or the ones a test set in fml.configDir, standin.universe). Each test class runs in its own JVM (see the pom).
 */
public final class TestServer {
    private static int seen;

    private TestServer() {}

    public static synchronized MinecraftServer start() throws Exception {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            // A test may have laid out its config folder beforehand, as a previous run leaves it.
            if (System.getProperty("fml.configDir") == null) {
                System.setProperty("fml.configDir", Files.createTempDirectory("vr-config").toString());
            }
            // The world is saved under a fresh folder too, or the one a test set in standin.universe.
            if (System.getProperty("standin.universe") == null) {
                System.setProperty("standin.universe", Files.createTempDirectory("vr-universe").toString());
            }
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

    /** Runs a command line (without its slash) as the player types it; returns the lines he was sent meanwhile. */
    public static List<String> command(String line) {
        Main.input("/" + line);
        return sent();
    }

    /** Runs n server ticks from the launcher's input (the packets sent meanwhile delivered after them); returns the
     *  lines the player was sent meanwhile. */
    public static List<String> ticks(int n) {
        Main.input("tick " + n);
        return sent();
    }

    /** Founds an AI village from the launcher's input, as a player does: its ground kept loaded, the founding block
     *  given and used on the centre's spot (which authorises it), wild recruits summoned beside it join it. What the player was sent
     *  meanwhile is dropped. */
    public static VillageFaction foundVillage(BlockPos center, int recruits) {
        forceload(center);
        Main.input("/give @s village_recruits:village_founding_block");
        Main.input("use " + center.m_123341_() + " " + center.m_123342_() + " " + center.m_123343_());
        for (int i = 0; i < recruits; i++) joinRecruit(center.m_7918_(2 + i, 0, 0));
        sent();
        return VillageFactionManager.getFactionOwningNearestCenter(overworld(), center);
    }

    /** Keeps the ground within 112 blocks of a place (a village's reach) loaded and ticking, as an operator does with /forceload: the
     *  server ticks only what is near a player or kept loaded, and the player stays at the spawn. */
    public static void forceload(BlockPos at) {
        Main.input("/forceload add " + (at.m_123341_() - 112) + " " + (at.m_123343_() - 112) + " " + (at.m_123341_() + 112)
                + " " + (at.m_123343_() + 112));
        sent();
    }

    /** Lets the ground forceload kept loaded go again (/forceload remove): it ticks only while a player is near. */
    public static void release(BlockPos at) {
        Main.input("/forceload remove " + (at.m_123341_() - 112) + " " + (at.m_123343_() - 112) + " " + (at.m_123341_() + 112)
                + " " + (at.m_123343_() + 112));
        sent();
    }

    /** A wild recruit summoned at the middle of a block from the launcher's input, joining the level there. */
    public static RecruitEntity joinRecruit(BlockPos at) {
        Main.input("/summon recruits:recruit " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_());
        List<Component> all = player().receivedMessages();
        Matcher id = Pattern.compile("\\(id (\\d+)\\)$").matcher(all.get(all.size() - 1).getString());
        if (!id.find()) throw new IllegalStateException("not summoned: " + all.get(all.size() - 1).getString());
        return (RecruitEntity) overworld().m_6815_(Integer.parseInt(id.group(1)));
    }

    private static List<String> sent() {
        List<Component> all = player().receivedMessages();
        List<String> out = new ArrayList<>();
        while (seen < all.size()) out.add(all.get(seen++).getString());
        return out;
    }
}
