/*
 * Starts the shared test server and checks three things in one test. It checks that a config file
 * is written for each of seven sections in the mod's config folder. It checks that the version
 * command reports the mod's version and, once a local HTTP server with a fixed update file
 * answers, a newer version. It checks that an unknown command gets the server's unknown-command
 * reply.
 */
package com.example.villagerecruits;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.config.VRConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The mod started through the launcher's path answers commands typed as text from its own code. */
class VillageRecruitsModTest {

    @Test
    void startsWritesItsConfigsAndAnswersTypedCommands() throws Exception {
        TestServer.start();
        Path dir = Path.of(System.getProperty("fml.configDir"), "village_recruits");
        for (String f : List.of("economy", "military", "politics", "building", "general", "technology", "sky")) {
            assertTrue(Files.exists(dir.resolve(f + ".toml")), f + ".toml written");
        }

        // The update check reads its file from this machine, as the setting points it.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server binds port 0 so the system picks a free port. The URL set below reads that
        // real port back from getAddress, so runs never depend on a fixed port being free.
        http.createContext("/update.json", ex -> {
            byte[] body = "{\"promos\":{\"1.20.1-latest\":\"9.9.9\"}}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        try {
            // The URL is set before the version command runs, so the update check started by that
            // command reads this local file.
            VRConfig.COMMON.UPDATE_CHECK_URL.set("http://127.0.0.1:" + http.getAddress().getPort() + "/update.json");
            List<String> lines = new ArrayList<>(TestServer.command("vrversion"));
            // The newer-version line may arrive after the command returns. The loop ticks the
            // server one tick at a time with a 20 ms pause, at most 100 times (about two seconds),
            // until some line mentions a newer version. Lines from each tick are appended, so both
            // assertions below see everything sent.
            for (int i = 0; i < 100 && lines.stream().noneMatch(l -> l.contains("newer version")); i++) {
                Thread.sleep(20);
                lines.addAll(TestServer.ticks(1));
            }
            assertTrue(lines.stream().anyMatch(l -> l.contains("Village Recruits") && l.contains("1.0.0")), lines.toString());
            assertTrue(lines.stream().anyMatch(l -> l.contains("A newer version is out") && l.contains("9.9.9")), lines.toString());
        } finally {
            // Stopping inside finally frees the port even when an assertion above fails.
            http.stop(0);
        }

        assertTrue(TestServer.command("nosuchcommand").stream().anyMatch(l -> l.contains("Unknown command")));
    }
}
