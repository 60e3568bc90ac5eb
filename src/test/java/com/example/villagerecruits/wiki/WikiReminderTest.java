/*
 * Checks the wiki reminder by counting the chat lines that contain its text. Logins are made by
 * posting PlayerLoggedInEvent on the Forge bus for the test player. One test covers the delay
 * after the first login, the cap on reminders, 0 meaning no cap, and no more reminders once the
 * key opens the wiki. The other runs the launcher twice in its own JVM, in one folder, to show
 * that opening the wiki is remembered after a restart.
 */
package com.example.villagerecruits.wiki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.client.wiki.WikiScreen;
import com.example.villagerecruits.config.VRConfig;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** A new player is reminded of the wiki a few seconds after login, by the key that opens it, until it was opened or the limit is reached. */
class WikiReminderTest {

    private static long reminders() {
        List<Component> chat = Minecraft.m_91087_().f_91074_.chat();
        // Chat only grows during the test, so the count is the total of all reminders so far, not
        // those of the last login.
        return chat.stream().filter(c -> c.getString().contains("New here?")).count();
    }

    /** The player logs in again (the launcher logs in only once), and plays on a moment. */
    private static void login() {
        // Handlers on the Forge bus run just as they would on a real login; the single tick lets
        // work queued for that tick run.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(TestServer.player()));
        TestServer.ticks(1);
    }

    @Test
    void remindedUpToTheLimitAndNeverAgainOnceTheWikiWasOpened() throws Exception {
        TestServer.start();
        TestServer.ticks(20);
        assertEquals(0, reminders(), "not at once");
        // Twenty ticks after start there is no reminder; by a total of 100 ticks the reminder
        // names both the key and the command.
        TestServer.ticks(80);
        List<Component> chat = Minecraft.m_91087_().f_91074_.chat();
        assertTrue(chat.stream().anyMatch(c -> c.getString().contains("Press I or type /vrwiki")), chat.toString());

        int max = VRConfig.COMMON.WIKI_REMINDER_MAX_TIMES.get();
        // The launcher's own login already counts as one. For example, with a cap of 3, four more
        // logins still leave the total at 3.
        for (int i = 0; i < max + 1; i++) login();
        assertEquals(max, reminders(), "at most wikiReminderMaxTimes logins");

        // Setting the cap to 0 lifts it, so one more login raises the total to max + 1.
        VRConfig.COMMON.WIKI_REMINDER_MAX_TIMES.set(0);
        login();
        assertEquals(max + 1, reminders(), "0 = no limit");

        Main.input("key I");
        assertInstanceOf(WikiScreen.class, Minecraft.m_91087_().f_91080_);
        // Even with no cap, once the key has opened the wiki a login adds no reminder.
        login();
        assertEquals(max + 1, reminders(), "never again once the wiki was opened");
    }

    /** The launcher run in its own JVM in that folder, with those input lines; what it printed. */
    private static String run(Path universe, String... lines) throws Exception {
        // The log file sits in the run's own folder, and the process's errors are merged into it.
        Path log = Files.createTempFile(universe, "run", ".log");
        // Starts the same java command with this test's class path, so the child JVM runs the same
        // classes in the given folder.
        Process run = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), "net.minecraft.server.Main")
                .directory(universe.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Writes every input line, each ending in a newline, then closes the stream; the assertion
        // below expects the run to stop once its input ends.
        try (OutputStream in = run.getOutputStream()) {
            in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Waits at most 240 seconds; a run still going by then fails the test.
        assertTrue(run.waitFor(240, TimeUnit.SECONDS), "the run stops at the end of its input");
        return Files.readString(log);
    }

    @Test
    void theWikiOpenedBeforeARestartIsRememberedAfterIt() throws Exception {
        Path universe = Files.createTempDirectory("vr-universe");
        // The first run ticks long enough for the reminder, then opens the wiki with /vrwiki.
        assertTrue(run(universe, "tick 100", "/vrwiki").contains("New here?"), "the first login reminds");
        // The second run, in the same folder, only ticks. No reminder means the opened state was
        // saved in that folder and read back.
        assertFalse(run(universe, "tick 100").contains("New here?"), "the player's data came back at the next login");
    }
}
