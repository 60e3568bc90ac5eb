package com.example.villagerecruits.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.data.VillageFoundingData;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.world.VillageChunkLoader;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModBlocks;
import com.talhanation.recruits.init.ModEntityTypes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The profiler's load-churn counting (ticked from WorldTickEvents, shown in /vrprofiler's report), its
 * timers' lifetime, and the load diagnosis /vrvillages prints per centre. One AI village is founded far
 * from the player the way the mod does it; its chunk is put out of memory through the level's own state.
 */
class ProfilerTest {
    static final BlockPos CENTER = new BlockPos(5000, -60, 5000);
    static final BlockPos HOME = new BlockPos(0, -60, 0);
    static ServerLevel level;
    static ServerPlayer player;
    static String line;

    @BeforeAll
    static void foundVillage() throws Exception {
        TestServer.start();
        level = TestServer.overworld();
        player = TestServer.player();
        level.m_46597_(CENTER, ModBlocks.RECRUIT_BLOCK.get().m_49966_());
        VillageFoundingData.get(level).authorize(CENTER);
        RecruitEntity r = ModEntityTypes.RECRUIT.get().m_20615_(level);
        r.m_6034_(CENTER.m_123341_() + 2.5, CENTER.m_123342_(), CENTER.m_123343_() + 0.5);
        level.m_7967_(r);
        assertEquals(CENTER, VillageFactionManager.getFactionOwningNearestCenter(level, CENTER).center);
        line = "[" + CENTER.m_123341_() + ", " + CENTER.m_123342_() + ", " + CENTER.m_123343_() + "] ";
        TestServer.ticks(5);
    }

    @AfterEach
    void restore() {
        setLoaded(true);
        player.m_6034_(HOME.m_123341_() + 0.5, HOME.m_123342_(), HOME.m_123343_() + 0.5);
        if (VRProfiler.isEnabled()) VRProfiler.stop();
    }

    static void setLoaded(boolean loaded) {
        level.setChunkLoaded(CENTER.m_123341_() >> 4, CENTER.m_123343_() >> 4, loaded);
    }

    static String text(List<String> lines) { return String.join("\n", lines); }

    static String report(String command) throws Exception {
        Matcher m = Pattern.compile("written to: §f(.+)").matcher(text(TestServer.command(command)));
        assertTrue(m.find(), command);
        Path file = Path.of(m.group(1));
        String body = Files.readString(file);
        Files.delete(file);
        return body;
    }

    /** Calls of the whole-addon-tick timer in a report. */
    static String tickCalls(String report) {
        Matcher m = Pattern.compile("_ADDON_TICK_TOTAL +(\\d+) ").matcher(report);
        return m.find() ? m.group(1) : null;
    }

    @Test
    void loadChurnAndOfflineCentresShowInTheReport() throws Exception {
        TestServer.command("forceload add 5000 5000"); // far from the player: ticking while force-loaded
        TestServer.command("vrprofiler start");
        TestServer.ticks(21);      // samples 1 and 2: online
        setLoaded(false);
        TestServer.ticks(20);      // sample 3: went offline
        setLoaded(true);
        TestServer.ticks(20);      // sample 4: went online
        setLoaded(false);          // offline when the census is taken
        TestServer.command("forceload remove 5000 5000");
        String out = report("vrprofiler report");
        assertTrue(out.contains("village load churn: 1 centers over 4 samples, 1 went online, 1 went offline"), out);
        assertTrue(out.contains("mean time online per center: 75%"), out);
        assertTrue(out.contains("villages/centers: 1  ->  ONLINE(ticking): 0   OFFLINE(beyond sim-dist): 1"), out);
    }

    @Test
    void timersCountOnlyWhileRunningAndResetClearsThem() throws Exception {
        TestServer.command("vrprofiler start");
        TestServer.ticks(3);
        String stopped = report("vrprofiler stop");
        assertTrue(stopped.contains("(~3 game ticks)  status: RUNNING"), stopped);
        assertEquals("3", tickCalls(stopped), stopped);

        TestServer.ticks(5);       // off: nothing is timed
        VRProfiler.end("Probe", VRProfiler.begin());
        String later = report("vrprofiler report");
        assertEquals("3", tickCalls(later), later);
        assertFalse(later.contains("Probe"), later);

        TestServer.command("vrprofiler reset");
        assertTrue(report("vrprofiler report").contains("(no timers recorded"));
    }

    @Test
    void aResetWhileRunningCountsTicksFromTheReset() throws Exception {
        TestServer.command("vrprofiler start");
        TestServer.ticks(4);
        TestServer.command("vrprofiler reset");
        TestServer.ticks(2);
        String out = report("vrprofiler stop");
        assertTrue(out.contains("(~2 game ticks)"), out);
    }

    @Test
    void villagesCommandSaysWhyACentreTicksOrNot() {
        // Far from every player, a forced chunk holds it as a player does: not anomalous.
        TestServer.command("forceload add 5000 5000");
        String out = text(TestServer.command("vrvillages"));
        assertTrue(out.contains("§7Center §a" + line + "ONLINE: its chunk is force-loaded\n"), out);
        assertFalse(out.contains("[anomalous]"), out);
        TestServer.command("forceload remove 5000 5000");

        // An addon hold explains the ticking: not anomalous, the hold is listed.
        VillageChunkLoader.hold(level, CENTER, 40, "probe battle");
        out = text(TestServer.command("vrvillages"));
        assertTrue(out.contains(line + "ONLINE: held by 1 addon chunk-hold(s)\n"), out);
        assertTrue(out.contains("§8→ addon chunk-hold also active: probe battle (chunk 312,312, 2s left)"), out);
        assertFalse(out.contains("[anomalous]"), out);
        TestServer.ticks(41);      // the hold runs out

        // A player beside the centre whose chunk is out of memory: anomalous, offline.
        player.m_6034_(CENTER.m_123341_() + 3.5, CENTER.m_123342_(), CENTER.m_123343_() + 0.5);
        setLoaded(false);
        out = text(TestServer.command("vrvillages"));
        assertTrue(out.contains("✗ OFFLINE"), out);
        assertTrue(out.contains("§7Center §c" + line + "OFFLINE: a player is in range but the chunk does not tick §6[anomalous]"), out);
        assertTrue(out.contains("§6→ player Player at 3 blocks"), out);
        assertFalse(out.contains("no addon hold"), out);

        // No player near and not ticking: the normal offline case, no anomaly holder lines.
        player.m_6034_(HOME.m_123341_() + 0.5, HOME.m_123342_(), HOME.m_123343_() + 0.5);
        out = text(TestServer.command("vrvillages"));
        assertTrue(out.contains(line + "OFFLINE: no player within simulation distance\n"), out);
        assertFalse(out.contains("[anomalous]") || out.contains("§6→"), out);
    }
}
