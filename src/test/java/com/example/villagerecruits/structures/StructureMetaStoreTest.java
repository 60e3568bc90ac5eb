/*
 * Checks that structure verifications outlast a restart. A meta file written under a temporary
 * config directory is read when the test server starts, and that file's entry answers isVerified,
 * get and the status count. A verification then made through vrtest start, confirm and stop is
 * written back to the same file, next to the entry that was already there. The config directory
 * property is set before TestServer.start because the store reads its file at start.
 */
package com.example.villagerecruits.structures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.structures.meta.StructureMetaStore;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** /vrtest verifications are kept in config/village_recruits/structure_meta.json and read at start. */
class StructureMetaStoreTest {

    @Test
    void verificationsAreReadAtStartAndWrittenWhenMade() throws Exception {
        // The file a previous run left: one structure verified, facing west.
        Path config = Files.createTempDirectory("vr-config");
        // The file is written at the exact relative path village_recruits/structure_meta.json, so
        // the store finds it under the config directory.
        Path file = config.resolve(Path.of("village_recruits", "structure_meta.json"));
        Files.createDirectories(file.getParent());
        Files.writeString(file, "[{\"key\": \"vr_test:earlier\", \"verified\": true, \"facing\": 90, \"type\": \"HOUSE\"}]");
        System.setProperty("fml.configDir", config.toString());
        TestServer.start();

        assertTrue(StructureMetaStore.isVerified("vr_test:earlier"));
        assertEquals(90, StructureMetaStore.get("vr_test:earlier").facing);
        // Status counts every verified entry in the file, so the total is 1 only while the earlier
        // record is the sole entry.
        assertTrue(TestServer.command("vrtest status").contains("§eVerified (total in file): §f1"));

        TestServer.command("vrtest start");
        TestServer.command("vrtest confirm");
        TestServer.command("vrtest stop");
        // The new entry's key is not chosen by the test, so it is taken as the verified entry that
        // is not the earlier one; orElseThrow fails the test if confirm verified nothing.
        String key = StructureMetaStore.all().stream().filter(m -> m.verified && !m.key.equals("vr_test:earlier"))
                .findFirst().orElseThrow().key;
        String written = Files.readString(file);
        // Both keys in the written text show that the save keeps the entries loaded at start as
        // well as adding the new one; the file text is the failure message.
        assertTrue(written.contains("\"vr_test:earlier\"") && written.contains("\"" + key + "\""), written);
    }
}
