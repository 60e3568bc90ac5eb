/*
 * VRConfigTidy.run tidies the mod's config folder. A marker at the top level is moved into
 * .internal. A top-level marker that .internal already holds is removed. Config files are left in
 * place. The moved marker still counts, so bigBattles no longer applies its bump.
 */
package com.example.villagerecruits.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VRConfigTidyTest {

    @Test
    void legacyMarkersMoveIntoInternalAndStillCount(@TempDir Path config) throws Exception {
        System.setProperty("fml.configDir", config.toString());
        Path dir = Files.createDirectories(config.resolve("village_recruits"));
        Files.writeString(dir.resolve("military.toml"), "[battles]\nbattlefieldTroops = 20\n");
        Files.createFile(dir.resolve(".big-battles"));
        Files.createDirectories(dir.resolve(".internal"));
        Files.createFile(dir.resolve(".internal").resolve(".tank-step-raised"));
        // This marker exists both inside .internal and at the top, so run has to drop the top copy
        // rather than move it over the existing one.
        Files.createFile(dir.resolve(".tank-step-raised"));

        VRConfigTidy.run();

        assertTrue(Files.exists(dir.resolve(".internal").resolve(".big-battles")));
        assertFalse(Files.exists(dir.resolve(".big-battles")));
        assertFalse(Files.exists(dir.resolve(".tank-step-raised")));
        assertTrue(Files.exists(dir.resolve("military.toml")));
        // false together with the unchanged 20 shows that the moved .big-battles marker is still
        // read as "already done".
        assertFalse(VRConfigMigration.bigBattles(dir));
        assertEquals(20, VRConfigMigrationTest.read(dir.resolve("military.toml"), "battles", "battlefieldTroops"));
    }
}
