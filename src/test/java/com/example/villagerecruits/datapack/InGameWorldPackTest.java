/*
 * Exercises the in-world data pack helpers on a started server: writing pack.mcmeta, turning typed
 * names into ids, writing and parsing JSON files, and building display paths. The second test
 * captures a small structure with a command and checks that a key the vrtest command could not
 * resolve becomes verifiable once the server reloads.
 */
package com.example.villagerecruits.datapack;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** The in-world data pack: ids from typed names, pack.mcmeta, a file written and read back, a captured structure. */
class InGameWorldPackTest {

    @Test
    void writesThePackAndReadsItsFilesBack() throws Exception {
        MinecraftServer server = TestServer.start();
        InGameWorldPack.ensurePackMeta(server);
        JsonObject meta = InGameWorldPack.parseJson(Files.readString(InGameWorldPack.packRoot(server).resolve("pack.mcmeta")));
        assertEquals(15, meta.getAsJsonObject("pack").get("pack_format").getAsInt());

        // Sanitising trims, lower-cases and turns spaces and hyphens into underscores: "  My
        // Tower-2 " becomes my_tower_2.
        String id = InGameWorldPack.sanitize("  My Tower-2 ");
        assertEquals("my_tower_2", id);
        Path file = InGameWorldPack.dataDir(server, "structures").resolve(id + ".json");
        JsonObject json = new JsonObject();
        json.addProperty("name", "tower");
        InGameWorldPack.writeJson(file, json);
        assertEquals("tower", InGameWorldPack.parseJson(Files.readString(file)).get("name").getAsString());
        assertEquals("datapacks/vr_ingame/data/vr_ingame/structures/my_tower_2.json",
                InGameWorldPack.displayPath("structures", id, ".json"));

        // Rejected names give null rather than an id: one with "!", one that is only blanks, and
        // one of 65 characters.
        assertNull(InGameWorldPack.sanitize("tower!"));
        assertNull(InGameWorldPack.sanitize("   "));
        assertNull(InGameWorldPack.sanitize("a".repeat(65)));
        // Valid JSON that is not an object and malformed text both give null instead of an
        // exception.
        assertNull(InGameWorldPack.parseJson("[1,2]"));
        assertNull(InGameWorldPack.parseJson("{broken"));
    }

    @Test
    void aCapturedStructureResolvesAfterAReload() throws Exception {
        TestServer.start();
        assertTrue(TestServer.command("vrtest key vr_ingame:shed").stream().anyMatch(l -> l.contains("is not resolvable")));
        TestServer.command("setblock 41 -60 41 minecraft:oak_planks");
        // The box runs from 40 to 42 and from -60 to -59, so it encloses the plank set at 41 -60
        // 41.
        TestServer.command("vrstructure capture shed house 40 -60 40 42 -59 42");
        // The key is checked again only after a reload, which is what makes the captured structure
        // resolvable.
        TestServer.command("reload");
        List<String> lines = TestServer.command("vrtest key vr_ingame:shed");
        assertTrue(lines.stream().anyMatch(l -> l.contains("verifying vr_ingame:shed")), lines.toString());
    }
}
