/*
 * Tests the config migration steps against throwaway directories. runOnce splits the old single
 * common file into per-topic files under a village_recruits folder and keeps the old file only
 * under a .migrated name. relocateDrifted moves keys that sit in the wrong file into the file that
 * owns their section. bigBattles raises one old default a single time per directory. Each test
 * writes TOML by hand, runs one step and reads the result back through the shared read helper.
 */
package com.example.villagerecruits.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.config.ModConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VRConfigMigrationTest {

    /**
     * Opens the file with a synced night-config, loads it and looks up the nested key given as
     * path segments. A missing key comes back as null, which the drift test relies on.
     * Try-with-resources closes the config on every path; VRConfigTidyTest reuses this helper.
     */
    static Object read(Path file, String... path) {
        try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
            cfg.load();
            return cfg.get(List.of(path));
        }
    }

    @Test
    void oldSingleFileIsSplitIntoTheNewFiles(@TempDir Path config) throws Exception {
        // runOnce finds the config root through this system property, so it is pointed at the temp
        // dir first. The property stays set for later tests in the same JVM.
        System.setProperty("fml.configDir", config.toString());
        Files.writeString(config.resolve("village_recruits-common.toml"), """
                [attack]
                minGarrison = 7
                [features]
                eliteSpawnChance = 0.25
                """);

        VRConfigMigration.runOnce();

        Path dir = config.resolve("village_recruits");
        assertTrue(Files.exists(config.resolve("village_recruits-common.toml.migrated")));
        assertFalse(Files.exists(config.resolve("village_recruits-common.toml")));
        assertEquals(7, read(dir.resolve("military.toml"), "attack", "minGarrison"));
        // The value did more than change files: it moved from the old features section into
        // elites.
        assertEquals(0.25, read(dir.resolve("military.toml"), "elites", "eliteSpawnChance"));

        // Loading the real military spec from the new relative path shows that the migrated file
        // feeds the live handle, and not just the raw TOML.
        new ModConfig(ModConfig.Type.COMMON, VRConfig.MILITARY_SPEC, "village_recruits",
                "village_recruits/military.toml").load();
        assertEquals(7, VRConfig.COMMON.ATTACK_MIN_GARRISON.get());
    }

    @Test
    void driftedKeysMoveToTheirOwnSection(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("politics.toml"), """
                [contracts]
                workerPresenceBonus = 2.0
                bountyEnabled = false
                """);

        // The count is 1 because only workerPresenceBonus belongs elsewhere. bountyEnabled is a
        // contracts key and stays in politics.toml.
        assertEquals(1, VRConfigMigration.relocateDrifted(dir));

        assertEquals(2.0, read(dir.resolve("economy.toml"), "economy", "workerPresenceBonus"));
        assertNull(read(dir.resolve("politics.toml"), "contracts", "workerPresenceBonus"));
        assertEquals(false, read(dir.resolve("politics.toml"), "contracts", "bountyEnabled"));
    }

    @Test
    void oneOffBumpTouchesOnlyTheOldDefaultAndRunsOnce(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("military.toml"), """
                [battles]
                battlefieldTroops = 20
                [tanks]
                perBattle = 3
                """);

        // The old default of 20 is raised to 100, while tanks.perBattle in the same file keeps its
        // value of 3.
        assertTrue(VRConfigMigration.bigBattles(dir));
        assertEquals(100, read(dir.resolve("military.toml"), "battles", "battlefieldTroops"));
        assertEquals(3, read(dir.resolve("military.toml"), "tanks", "perBattle"));

        // The file is reset to the old value, yet the second call returns false and leaves 20. The
        // first run left a record in the directory that stops the bump from running again.
        Files.writeString(dir.resolve("military.toml"), "[battles]\nbattlefieldTroops = 20\n");
        assertFalse(VRConfigMigration.bigBattles(dir));
        assertEquals(20, read(dir.resolve("military.toml"), "battles", "battlefieldTroops"));
    }
}
