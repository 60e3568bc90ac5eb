/*
 * Moves settings from the single legacy TOML file into themed files under config/village_recruits.
 * It then rewrites chosen keys in those files, but only while they still equal an old default.
 * runOnce runs every step in a fixed order: migrate fills the split files from the legacy file,
 * relocateDrifted moves keys out of [contracts] in politics.toml, and each remaining step opens
 * one file with CommentedFileConfig, changes a key only on an exact old-value match, and saves.
 * Most of those steps write a marker file under .internal, so they run once per install;
 * bumpIfDefault is the shared integer check-and-write helper. Errors are logged and never block
 * loading.
 */
package com.example.villagerecruits.config;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Migrazione del vecchio config unico <code>village_recruits-common.toml</code>
 * nello split tematico in <code>config/village_recruits/</code>.
 *
 * Strategia: il vecchio file viene letto in un config di appoggio, poi ogni chiave
 * degli spec nuovi che esiste nel vecchio viene scritta nel file nuovo. Una chiave che nel
 * vecchio non esiste resta default. Terminata la migrazione il vecchio file viene
 * spostato in <code>.migrated</code>: cosi' parte una volta sola e lascia una copia.
 *
 * Seguono le migrazioni una tantum dei default, ognuna col suo marker.
 */
public final class VRConfigMigration
{
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Nome storico del file. */
    private static final String OLD_FILE = "village_recruits-common.toml";

    /** Sezioni nuove le cui chiavi stavano tutte nella vecchia [features]. */
    private static final Set<String> FROM_FEATURES = Set.of("elites", "rewards", "spawnprotect", "travel");

    /** Sezioni con chiavi in parte gia' nella propria sezione e in parte nella vecchia [features]: si cerca prima nella propria sezione, poi in [features]. */
    private static final Set<String> PARTLY_FROM_FEATURES = Set.of("combat", "diplomacy", "claims");

    /**
     * Lives only in memory, so after a restart runOnce runs again; on later starts the marker
     * files, the renamed legacy file and the value checks decide which steps still act.
     */
    private static boolean done = false;

    private VRConfigMigration() {}

    /** Una volta sola per processo. */
    public static void runOnce()
    {
        if (done) return;
        // The flag is set before any work, so a run that throws part-way is not retried within the
        // same process.
        done = true;

        // One catch covers the whole sequence: the steps after migrate handle their own
        // exceptions, but anything thrown out of migrate (a failed load or directory creation)
        // lands here and skips every later step for this start.
        try {
        // Runs first so every later step sees values already carried over from the legacy file;
        // for example a legacy factorySeniorServiceTicks of 72000 lands in military.toml and is
        // then rewritten by the steps below.
        migrate(FMLPaths.CONFIGDIR.get());
        // Every step from here on works on the split directory, not on the config root.
        relocateDrifted(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
        retireLegacyPopulationCap(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
        retireUncoverDefault(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
        enableCommanderRangedDefault(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
        widenMerchantSlots(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
        ammoCapToCrates(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
        // Must stay before seniorityTwoAndAHalfDays: on a first start with both markers absent,
        // 72000 becomes 24000 here and then 60000 there; with the two calls swapped, 72000 would
        // stop at 24000.
        shortenMachinistSeniority(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
        splitFirearmDenyList(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
        raiseMasteryDurabilityBonus(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
        raiseTankStepHeight(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
        disableFishery(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
        disableRepairman(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
        seniorityTwoAndAHalfDays(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
        bigBattles(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
        restoreCommanderScale(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
        deepenFoundations(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
        reduceHerobrineHealth(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
        } catch (Throwable t) {
            // Best-effort, ma senza nascondere il motivo: l'errore resta nel log con stack trace.
            LOGGER.error("[village_recruits] Migrazione config fallita, si prosegue con i default", t);
        }
    }

    // ---------------------------------------------------------------------
    // Una tantum: vita di Herobrine ridotta.
    // ---------------------------------------------------------------------

    /** herobrineMaxHealth 1000 -> 500, solo se e' ancora il vecchio default. */
    static boolean reduceHerobrineHealth(Path dir)
    {
        // Same marker pattern as the other one-shot steps, but the value check and the write are
        // delegated to bumpIfDefault.
        Path marker = markerPath(dir, ".herobrine-health-500");
        try {
            if (markerDone(dir, marker)) return false;
            // Gives 0 when military.toml is missing or the value is not exactly 1000, and the
            // marker is still written below, so the check happens once per install. A load or save
            // error is rethrown by bumpIfDefault, skips the marker and leaves the step pending for
            // the next start.
            int moved = bumpIfDefault(dir, "military.toml",
                    List.of("elites", "herobrineMaxHealth"), 1000, 500);
            Files.createDirectories(dir);
            markMarkerDone(dir, marker);
            if (moved > 0) LOGGER.info("[village_recruits] HEROBRINE health default reduced 1000 -> 500.");
            // True only when the value was actually rewritten.
            return moved > 0;
        } catch (Exception e) {
            LOGGER.error("[village_recruits] HEROBRINE health migration failed", e);
            return false;
        }
    }

    /**
     * Vecchio default di firearms.denyPatterns. Se la lista e' ancora questa, il
     * minigun resta vietato e il resto passa a firearms.tier2Patterns; una lista
     * modificata a mano non si tocca.
     */
    private static final List<String> OLD_FIREARM_DENY = List.of(
        "minigun", "gatling", "m134", "m249", "rpk", "evolys", "m107", "m95",
        "machine_gun", "lmg", "hmg");

    /**
     * Has no marker: the old list itself is the guard. After a split the deny list holds only
     * minigun, which no longer equals OLD_FIREARM_DENY, so every later start returns false without
     * writing.
     */
    static boolean splitFirearmDenyList(Path dir)
    {
        Path file = dir.resolve("economy.toml");
        try {
            if (!Files.exists(file)) return false;
            boolean changed = false;
            try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
                cfg.load();
                List<String> deny = List.of("firearms", "denyPatterns");
                Object v = cfg.get(deny);
                // A missing key, or a value that is not a TOML array, returns false and leaves the
                // file as it was.
                if (!(v instanceof List<?> cur)) return false;
                List<String> now = new ArrayList<>();
                // Entries are compared after trim and lower-casing with nulls dropped, so "
                // Minigun " counts as minigun. The comparison is still order-sensitive, and any
                // extra, missing or reordered entry keeps the user's list.
                for (Object o : cur) if (o != null) now.add(String.valueOf(o).trim().toLowerCase());
                if (!now.equals(OLD_FIREARM_DENY)) return false;

                cfg.set(deny, List.of("minigun"));
                // A mutable copy is needed because List.of is immutable; removing minigun leaves
                // the other 10 patterns.
                List<String> rest = new ArrayList<>(OLD_FIREARM_DENY);
                rest.remove("minigun");
                // tier2Patterns is overwritten, not merged, with those 10 patterns.
                cfg.set(List.of("firearms", "tier2Patterns"), rest);
                cfg.save();
                changed = true;
            }
            if (changed) LOGGER.info("[village_recruits] denyPatterns delle armi diviso: il minigun resta vietato, le armi pesanti passano al 2o livello di Precision Firearms.");
            return changed;
        } catch (Exception e) {
            LOGGER.warn("[village_recruits] Impossibile dividere denyPatterns", e);
            return false;
        }
    }

    // ---------------------------------------------------------------------
    // I marker delle migrazioni una tantum vivono in .internal/. Quelli vecchi,
    // direttamente nella cartella del config, contano ancora, altrimenti
    // aggiornare il mod li riapplicherebbe tutti in blocco.
    // ---------------------------------------------------------------------

    /** Vale per marker nuovi e vecchi. */
    private static boolean markerDone(Path dir, Path marker)
    {
        // A marker under .internal is checked first; failing that, a file with the same name
        // directly in dir also counts.
        if (Files.exists(marker)) return true;
        Path legacy = dir.resolve(marker.getFileName().toString());
        return Files.exists(legacy);
    }

    /** Crea il marker, e la sua cartella se manca. */
    private static void markMarkerDone(Path dir, Path marker) throws IOException
    {
        // For every markerPath result the parent is dir/.internal. The exists check keeps
        // Files.createFile from throwing FileAlreadyExistsException when the marker is already
        // there.
        Path parent = marker.getParent();
        if (parent != null) Files.createDirectories(parent);
        if (!Files.exists(marker)) Files.createFile(marker);
    }

    /** Cartella dei marker delle migrazioni gia' fatte. */
    public static final String INTERNAL_DIR = ".internal";

    private static Path markerPath(Path dir, String name)
    {
        // Example: dir config/village_recruits and name .big-battles give
        // config/village_recruits/.internal/.big-battles.
        return dir.resolve(INTERNAL_DIR).resolve(name);
    }

    // ---------------------------------------------------------------------
    // Corregge copie vecchie senza cambiare le scelte gia' fatte. Scrive solo chiavi
    // uguali a un vecchio default noto che non e' piu' accettabile.
    // ---------------------------------------------------------------------

    private static final String UNCOVER_MARKER = ".structure-uncover-retired";

    /**
     * repair.structureUncoverEnabled true -> false una volta sola: e' sperimentale
     * e rimuove blocchi. Il marker conserva la decisione successiva dell'admin.
     */
    static boolean retireUncoverDefault(Path dir)
    {
        Path marker = markerPath(dir, UNCOVER_MARKER);
        Path file = dir.resolve("building.toml");
        try {
            if (markerDone(dir, marker)) return false;
            // No building.toml means there is nothing to change; the marker is written anyway, so
            // a file created later keeps its value untouched.
            if (!Files.exists(file)) { Files.createDirectories(dir); markMarkerDone(dir, marker); return false; }
            boolean changed = false;
            try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
                cfg.load();
                List<String> path = List.of("repair", "structureUncoverEnabled");
                Object v = cfg.get(path);
                // Only an actual Boolean true is switched. False, a missing key or a non-boolean
                // value leaves the file unchanged, yet the marker is still set.
                if (Boolean.TRUE.equals(v)) {
                    cfg.set(path, false);
                    cfg.save();
                    changed = true;
                }
            }
            // The marker is written only after the save has succeeded; an exception jumps past it,
            // so the step runs again on the next start.
            Files.createDirectories(dir);
            markMarkerDone(dir, marker);
            if (changed) LOGGER.info("[village_recruits] structureUncoverEnabled disattivato una tantum: e' sperimentale e rimuove blocchi. Riaccendilo a mano se lo vuoi.");
            return changed;
        } catch (Exception e) {
            LOGGER.warn("[village_recruits] Impossibile ritirare structureUncoverEnabled", e);
            return false;
        }
    }

    private static final String SENIORITY_MARKER = ".machinist-seniority-shortened";
    /** 3 giorni di gioco. */
    private static final int OLD_SENIORITY = 72000;
    /**
     * 24000 ticks make one Minecraft day, so the old 72000 was three days.
     */
    private static final int NEW_SENIORITY = 24000;

    /**
     * factorySeniorServiceTicks = 72000 era indistinguibile da una funzione rotta.
     * Il vecchio default viene portato a 24000 (un giorno di gioco), non spento.
     */
    static boolean shortenMachinistSeniority(Path dir)
    {
        Path marker = markerPath(dir, SENIORITY_MARKER);
        Path file = dir.resolve("military.toml");
        try {
            if (markerDone(dir, marker)) return false;
            if (!Files.exists(file)) { Files.createDirectories(dir); markMarkerDone(dir, marker); return false; }
            boolean changed = false;
            try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
                cfg.load();
                List<String> path = List.of("tanks", "factorySeniorServiceTicks");
                Object v = cfg.get(path);
                // intValue truncates, so a stored 72000.5 also matches; any other value is taken
                // as a user choice and kept.
                if (v instanceof Number n && n.intValue() == OLD_SENIORITY) {
                    cfg.set(path, NEW_SENIORITY);
                    cfg.save();
                    changed = true;
                }
            }
            Files.createDirectories(dir);
            markMarkerDone(dir, marker);
            if (changed) LOGGER.info("[village_recruits] factorySeniorServiceTicks {} -> {}: tre giorni di tirocinio erano indistinguibili da una funzione rotta.", OLD_SENIORITY, NEW_SENIORITY);
            return changed;
        } catch (Exception e) {
            LOGGER.warn("[village_recruits] Impossibile accorciare il tirocinio", e);
            return false;
        }
    }

    // ---------------------------------------------------------------------
    // Tetto delle munizioni: ora sono le casse della fabbrica, che si possono ampliare.
    // ---------------------------------------------------------------------

    private static final String AMMOCAP_MARKER = ".tank-ammocap-to-crates";
    private static final int OLD_AMMO_CAP = 128;

    /** ammoCap 128 -> 0 (li passa alle casse): chi l'aveva toccato ha gia' scelto. */
    static boolean ammoCapToCrates(Path dir)
    {
        Path marker = markerPath(dir, AMMOCAP_MARKER);
        Path file = dir.resolve("military.toml");
        try {
            if (markerDone(dir, marker)) return false;
            if (!Files.exists(file)) { Files.createDirectories(dir); markMarkerDone(dir, marker); return false; }
            boolean changed = false;
            try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
                cfg.load();
                List<String> path = List.of("tanks", "ammoCap");
                Object v = cfg.get(path);
                // Only exactly 128 becomes 0; a user value such as 256 is left alone.
                if (v instanceof Number n && n.intValue() == OLD_AMMO_CAP) {
                    cfg.set(path, 0);
                    cfg.save();
                    changed = true;
                }
            }
            Files.createDirectories(dir);
            markMarkerDone(dir, marker);
            if (changed) LOGGER.info("[village_recruits] tanks.ammoCap {} -> 0: il tetto delle munizioni ora sono le casse della fabbrica, che si possono ampliare.", OLD_AMMO_CAP);
            return changed;
        } catch (Exception e) {
            LOGGER.warn("[village_recruits] Impossibile cedere ammoCap alle casse", e);
            return false;
        }
    }

    // ---------------------------------------------------------------------
    // Sdoppiamento del mercante.
    // ---------------------------------------------------------------------

    private static final String SLOTS_MARKER = ".merchant-slots-widened";
    private static final int OLD_TRADE_SLOTS = 14;
    private static final int NEW_TRADE_SLOTS = 16;

    /** merchantTradeSlots 14 -> 16. La polvere da sparo e' la quindicesima merce:
     *  con 14 slot il mercante si sdoppiava. */
    static boolean widenMerchantSlots(Path dir)
    {
        Path marker = markerPath(dir, SLOTS_MARKER);
        Path file = dir.resolve("economy.toml");
        try {
            if (markerDone(dir, marker)) return false;
            if (!Files.exists(file)) { Files.createDirectories(dir); markMarkerDone(dir, marker); return false; }
            boolean changed = false;
            try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
                cfg.load();
                List<String> path = List.of("merchant", "merchantTradeSlots");
                Object v = cfg.get(path);
                // Exactly 14 becomes 16; 15 or 20 stay as they are.
                if (v instanceof Number n && n.intValue() == OLD_TRADE_SLOTS) {
                    cfg.set(path, NEW_TRADE_SLOTS);
                    cfg.save();
                    changed = true;
                }
            }
            Files.createDirectories(dir);
            markMarkerDone(dir, marker);
            if (changed) LOGGER.info("[village_recruits] merchantTradeSlots {} -> {}: la polvere da sparo e' la quindicesima merce e a 14 il mercante si sdoppiava.", OLD_TRADE_SLOTS, NEW_TRADE_SLOTS);
            return changed;
        } catch (Exception e) {
            LOGGER.warn("[village_recruits] Impossibile allargare merchantTradeSlots", e);
            return false;
        }
    }

    // ---------------------------------------------------------------------
    // Comandanti a distanza di default.
    // ---------------------------------------------------------------------

    private static final String RANGED_MARKER = ".commander-ranged-default";

    /** squads.commanderRanged false -> true, allineando il default al commento TOML. */
    static boolean enableCommanderRangedDefault(Path dir)
    {
        Path marker = markerPath(dir, RANGED_MARKER);
        Path file = dir.resolve("military.toml");
        try {
            if (markerDone(dir, marker)) return false;
            if (!Files.exists(file)) { Files.createDirectories(dir); markMarkerDone(dir, marker); return false; }
            boolean changed = false;
            try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
                cfg.load();
                List<String> path = List.of("squads", "commanderRanged");
                // Boolean.FALSE.equals is false for a missing key, so an absent commanderRanged is
                // not added here.
                if (Boolean.FALSE.equals(cfg.get(path))) {
                    cfg.set(path, Boolean.TRUE);
                    cfg.save();
                    changed = true;
                }
            }
            Files.createDirectories(dir);
            markMarkerDone(dir, marker);
            if (changed) LOGGER.info("[village_recruits] commanderRanged attivato una tantum: il default nel codice era false mentre il suo stesso commento diceva true.");
            return changed;
        } catch (Exception e) {
            LOGGER.warn("[village_recruits] Impossibile attivare commanderRanged", e);
            return false;
        }
    }

    // ---------------------------------------------------------------------
    // Padronanza visibile sulle armi da fuoco.
    // ---------------------------------------------------------------------

    private static final String MASTERY_MARKER = ".mastery-durability-raised";
    private static final double OLD_MASTERY_BONUS = 0.25;
    private static final double NEW_MASTERY_BONUS = 2.0;

    /** masteryDurabilityBonus 0.25 -> 2.0. Solo il vecchio default viene toccato:
     *  un valore scelto a mano non si migra. */
    static boolean raiseMasteryDurabilityBonus(Path dir)
    {
        Path marker = markerPath(dir, MASTERY_MARKER);
        Path file = dir.resolve("economy.toml");
        try {
            if (markerDone(dir, marker)) return false;
            if (!Files.exists(file)) { Files.createDirectories(dir); markMarkerDone(dir, marker); return false; }
            boolean changed = false;
            try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
                cfg.load();
                List<String> path = List.of("firearms", "masteryDurabilityBonus");
                Object v = cfg.get(path);
                // Compared with a 1e-6 tolerance because the value is a double: 0.25 and
                // 0.2500000001 both match, 0.3 does not.
                if (v instanceof Number n && Math.abs(n.doubleValue() - OLD_MASTERY_BONUS) < 1e-6) {
                    cfg.set(path, NEW_MASTERY_BONUS);
                    cfg.save();
                    changed = true;
                }
            }
            Files.createDirectories(dir);
            markMarkerDone(dir, marker);
            if (changed) LOGGER.info("[village_recruits] masteryDurabilityBonus portato da {} a {}: il tetto masteryDurabilityCap (800) e' una chiave nuova e sarebbe arrivato da solo, senza la spinta per avvicinarlo.",
                OLD_MASTERY_BONUS, NEW_MASTERY_BONUS);
            return changed;
        } catch (Exception e) {
            LOGGER.warn("[village_recruits] Impossibile alzare masteryDurabilityBonus", e);
            return false;
        }
    }

    private static final String TANK_STEP_MARKER = ".tank-step-raised";
    private static final double OLD_TANK_STEP = 1.0;
    private static final double NEW_TANK_STEP = 2.0;

    /**
     * Raises tanks.stepHeight in military.toml from 1.0 to 2.0, with the same marker flow and the
     * same double tolerance as raiseMasteryDurabilityBonus.
     */
    static boolean raiseTankStepHeight(Path dir)
    {
        Path marker = markerPath(dir, TANK_STEP_MARKER);
        Path file = dir.resolve("military.toml");
        try {
            if (markerDone(dir, marker)) return false;
            if (!Files.exists(file)) { Files.createDirectories(dir); markMarkerDone(dir, marker); return false; }
            boolean changed = false;
            try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
                cfg.load();
                List<String> path = List.of("tanks", "stepHeight");
                Object v = cfg.get(path);
                if (v instanceof Number n && Math.abs(n.doubleValue() - OLD_TANK_STEP) < 1e-6) {
                    cfg.set(path, NEW_TANK_STEP);
                    cfg.save();
                    changed = true;
                }
            }
            Files.createDirectories(dir);
            markMarkerDone(dir, marker);
            if (changed) LOGGER.info("[village_recruits] tanks.stepHeight portato da {} a {}: un carro che si ferma a ogni gradino di due blocchi non arriva mai allo scontro.", OLD_TANK_STEP, NEW_TANK_STEP);
            return changed;
        } catch (Exception e) {
            LOGGER.warn("[village_recruits] Impossibile alzare tanks.stepHeight", e);
            return false;
        }
    }

    /** Pontile di default: sospeso. */
    static boolean disableFishery(Path dir)
    {
        // FISHERY_OFF_MARKER is declared further down; a method body may use a static field
        // declared later in the class.
        Path marker = markerPath(dir, FISHERY_OFF_MARKER);
        Path file = dir.resolve("economy.toml");
        try {
            if (markerDone(dir, marker)) return false;
            if (!Files.exists(file)) { Files.createDirectories(dir); markMarkerDone(dir, marker); return false; }
            boolean changed = false;
            try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
                cfg.load();
                List<String> path = List.of("materials", "fisheryPerVillage");
                Object v = cfg.get(path);
                // Only exactly 1 is set to 0; a user value of 2 keeps its fisheries. The marker is
                // what keeps the log line's promise that a later 1 is not reset.
                if (v instanceof Number n && n.intValue() == 1) {
                    cfg.set(path, 0);
                    cfg.save();
                    changed = true;
                }
            }
            Files.createDirectories(dir);
            markMarkerDone(dir, marker);
            if (changed) LOGGER.info("[village_recruits] materials.fisheryPerVillage messo a 0: il pontile e' sospeso. Rimettilo a 1 per riattivarlo - la modifica non verra' rifatta.");
            return changed;
        } catch (Exception e) {
            LOGGER.error("[village_recruits] disableFishery fallita", e);
            return false;
        }
    }

    private static final String FISHERY_OFF_MARKER = ".fishery-disabled";

    private static final String REPAIRMAN_OFF_MARKER = ".repairman-disabled";

// ---------------------------------------------------------------------
// Riparatore sospeso.
// ---------------------------------------------------------------------

/** Riparatore di default: sospeso. Va acceso a mano. */
    static boolean disableRepairman(Path dir)
    {
        Path marker = markerPath(dir, REPAIRMAN_OFF_MARKER);
        Path file = dir.resolve("building.toml");
        try {
            if (markerDone(dir, marker)) return false;
            if (!Files.exists(file)) { Files.createDirectories(dir); markMarkerDone(dir, marker); return false; }
            boolean changed = false;
            try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
                cfg.load();
                List<String> path = List.of("repair", "repairBuilderEnabled");
                Object v = cfg.get(path);
                // The pattern match means only a stored true changes; false, a missing key or
                // another type is left, and the marker is still written.
                if (v instanceof Boolean b && b) {
                    cfg.set(path, false);
                    cfg.save();
                    changed = true;
                }
            }
            Files.createDirectories(dir);
            markMarkerDone(dir, marker);
            if (changed) LOGGER.info("[village_recruits] repair.repairBuilderEnabled messo a false: il riparatore e' sospeso. Rimettilo a true per riattivarlo - la modifica non verra' rifatta.");
            return changed;
        } catch (Exception e) {
            LOGGER.error("[village_recruits] disableRepairman fallita", e);
            return false;
        }
    }

    private static final String SENIORITY_25_MARKER = ".seniority-two-and-a-half";
    private static final int SENIORITY_ONE_DAY = 24000;
    /**
     * 60000 is 2.5 × 24000 ticks.
     */
    private static final int SENIORITY_25_DAYS = 60000;

    static boolean seniorityTwoAndAHalfDays(Path dir)
    {
        Path marker = markerPath(dir, SENIORITY_25_MARKER);
        Path file = dir.resolve("military.toml");
        try {
            if (markerDone(dir, marker)) return false;
            if (!Files.exists(file)) { Files.createDirectories(dir); markMarkerDone(dir, marker); return false; }
            boolean changed = false;
            try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
                cfg.load();
                List<String> path = List.of("tanks", "factorySeniorServiceTicks");
                Object v = cfg.get(path);
                // Matches the 24000 that shortenMachinistSeniority writes, which is why that step
                // runs first in runOnce.
                if (v instanceof Number n && n.intValue() == SENIORITY_ONE_DAY) {
                    cfg.set(path, SENIORITY_25_DAYS);
                    cfg.save();
                    changed = true;
                }
            }
            Files.createDirectories(dir);
            markMarkerDone(dir, marker);
            if (changed) LOGGER.info("[village_recruits] tanks.factorySeniorServiceTicks portato da {} a {}: un macchinista diventa veterano in due giorni e mezzo di gioco.",
                SENIORITY_ONE_DAY, SENIORITY_25_DAYS);
            return changed;
        } catch (Exception e) {
            LOGGER.error("[village_recruits] seniorityTwoAndAHalfDays fallita", e);
            return false;
        }
    }

    private static final String BIG_BATTLES_MARKER = ".big-battles";

    static boolean bigBattles(Path dir)
    {
        Path marker = markerPath(dir, BIG_BATTLES_MARKER);
        // Declared outside the try so the final return can read it; every path that reaches that
        // return has assigned it.
        int moved;
        try {
            if (markerDone(dir, marker)) return false;
            moved = 0;
            // Three separate load-check-save cycles on military.toml. If one throws, the earlier
            // ones are already saved and the marker is skipped; on the retry those keys no longer
            // hold their old values and are left alone. Example: battlefieldTroops 20, perBattle
            // 3, minGarrison 4 gives moved = 2.
            moved += bumpIfDefault(dir, "military.toml",
                    List.of("battles", "battlefieldTroops"), 20, 100);
            moved += bumpIfDefault(dir, "military.toml",
                    List.of("tanks", "perBattle"), 1, 6);
            moved += bumpIfDefault(dir, "military.toml",
                    List.of("attack", "minGarrison"), 4, 10);
            Files.createDirectories(dir);
            markMarkerDone(dir, marker);
            if (moved > 0) LOGGER.info("[village_recruits] {} chiavi portate alla nuova scala delle battaglie (100 per parte, 6 carri, 25 soldati per comandante).", moved);
        } catch (Exception e) {
            LOGGER.error("[village_recruits] bigBattles fallita", e);
            return false;
        }
        // True when at least one of the three keys was rewritten.
        return moved > 0 ? true : false;
    }

    /**
     * Sposta se e solo se il valore e' ancora il vecchio default. Se l'utente
     * lo ha cambiato, resta suo.
     */
    private static int bumpIfDefault(Path dir, String fileName, List<String> path, int oldDefault, int newValue)
    {
        // Returns 0 or 1 so callers can sum how many keys moved. Example: commanderMinSoldiersEach
        // 25 with oldDefault 25 and newValue 4 is written as 4 and returns 1; a stored 30 returns
        // 0.
        Path file = dir.resolve(fileName);
        // A missing file is not an error here; callers still go on and write their marker.
        if (!Files.exists(file)) return 0;
        try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
            cfg.load();
            Object v = cfg.get(path);
            // intValue truncates, so a stored 20.7 matches an oldDefault of 20; a missing key or a
            // non-number falls through to return 0.
            if (v instanceof Number n && n.intValue() == oldDefault) {
                cfg.set(path, newValue);
                cfg.save();
                return 1;
            }
        } catch (Exception e) {
            LOGGER.error("[village_recruits] bumpIfDefault {} fallita", path, e);
            // Rethrown so the caller's catch returns false before its marker is written, keeping
            // the step pending.
            throw new RuntimeException("bumpIfDefault " + path + " fallita", e);
        }
        return 0;
    }

    private static final String COMMANDER_SCALE_MARKER = ".commander-scale-restored";

    static boolean restoreCommanderScale(Path dir)
    {
        Path marker = markerPath(dir, COMMANDER_SCALE_MARKER);
        int moved;
        try {
            if (markerDone(dir, marker)) return false;
            moved = 0;
            // Two independent keys: the 4 written to commanderMinSoldiersEach cannot trigger the
            // second bump, because that one reads commanderMinPerVillage.
            moved += bumpIfDefault(dir, "military.toml",
                    List.of("squads", "commanderMinSoldiersEach"), 25, 4);
            moved += bumpIfDefault(dir, "military.toml",
                    List.of("squads", "commanderMinPerVillage"), 4, 5);
            Files.createDirectories(dir);
            markMarkerDone(dir, marker);
            if (moved > 0) LOGGER.info("[village_recruits] {} chiavi dei comandanti riportate alla scala per DIMENSIONE del villaggio (5-10, minimo 4 soldati ciascuno).", moved);
        } catch (Exception e) {
            LOGGER.error("[village_recruits] restoreCommanderScale fallita", e);
            return false;
        }
        return moved > 0 ? true : false;
    }

    private static final String FOUNDATION_MARKER = ".foundation-depth-restored";

    /** roads.maxFoundationDepth 8 -> 24, solo se e' ancora il vecchio default. */
    static boolean deepenFoundations(Path dir)
    {
        Path marker = markerPath(dir, FOUNDATION_MARKER);
        int moved;
        try {
            if (markerDone(dir, marker)) return false;
            // Reads building.toml, not military.toml; a missing file or any value other than 8
            // gives 0.
            moved = bumpIfDefault(dir, "building.toml",
                    List.of("roads", "maxFoundationDepth"), 8, 24);
            Files.createDirectories(dir);
            markMarkerDone(dir, marker);
            if (moved > 0) LOGGER.info("[village_recruits] maxFoundationDepth 8 -> 24: senza il vecchio tetto alla quota dell'edificio, una fondazione da 8 non arriva piu' a terra.");
        } catch (Exception e) {
            LOGGER.error("[village_recruits] deepenFoundations fallita", e);
            return false;
        }
        return moved > 0 ? true : false;
    }

    /**
     * Toglie populationCap e populationCapGrowthStep, dopo una copia del file. Un
     * populationCap personalizzato passa a populationCapMax se questo manca o e'
     * ancora al default.
     */
    static boolean retireLegacyPopulationCap(Path dir)
    {
        // No marker: the guard is the presence of the legacy keys, which are removed below, so the
        // next start returns false at the contains check.
        Path file = dir.resolve("economy.toml");
        if (!Files.exists(file)) return false;
        try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
            cfg.load();
            List<String> legacyPath = List.of("economy", "populationCap");
            List<String> stepPath = List.of("economy", "populationCapGrowthStep");
            List<String> maxPath = List.of("economy", "populationCapMax");
            // Both values are read before anything is removed, because the carry-over test below
            // needs them.
            Object legacy = cfg.get(legacyPath);
            Object max = cfg.get(maxPath);
            boolean changed = cfg.contains(legacyPath) || cfg.contains(stepPath);
            if (!changed) return false;
            // The backup is taken before any change; REPLACE_EXISTING means a repeat run
            // overwrites an earlier backup.
            Files.copy(file, file.resolveSibling("economy.toml.before-population-cap-migration"),
                    StandardCopyOption.REPLACE_EXISTING);
            // A custom populationCap moves only if it is a Number other than 75, within 1..100000,
            // and populationCapMax is missing or exactly 120. Example: populationCap 200 with no
            // populationCapMax writes 200; populationCap 75, 0 or 500000, or a populationCapMax of
            // 150, writes nothing, and the legacy value is simply dropped.
            if (legacy instanceof Number n
                    && n.intValue() != 75
                    && n.intValue() >= 1
                    && n.intValue() <= 100_000
                    && (max == null
                        || max instanceof Number m && m.intValue() == 120)) {
                cfg.set(maxPath, n.intValue());
                LOGGER.info("[village_recruits] Migrated custom populationCap={} to populationCapMax", n);
            }
            // Both legacy keys are removed whether or not the value was carried over.
            cfg.remove(legacyPath);
            cfg.remove(stepPath);
            cfg.save();
            return true;
        } catch (Exception e) {
            LOGGER.warn("[village_recruits] Could not retire legacy population settings", e);
            return false;
        }
    }

    /**
     * @param configDir la cartella <code>config/</code>
     * @return quante chiavi sono state scritte nel nuovo layout (0 se non c'era nulla da migrare)
     */
    static int migrate(Path configDir)
    {
        Path oldFile = configDir.resolve(OLD_FILE);
        // Returns 0 once the legacy file has been renamed to .migrated, which stops this from
        // repeating on later starts.
        if (!Files.exists(oldFile)) return 0;
        LOGGER.info("[village_recruits] Trovato il vecchio config unico ({}), migrazione verso config/village_recruits/", OLD_FILE);

        // Lettura del vecchio file.
        Config config;
        // A load error is not caught here; it leaves the legacy file in place, so the migration is
        // attempted again on the next start.
        try (CommentedFileConfig old = CommentedFileConfig.builder(oldFile).sync().build()) {
            old.load();
            // Copied into memory so the values stay readable after the try block closes the legacy
            // file.
            config = Config.copy(old);
        }

        // Scrittura dei nuovi file: per ogni chiave degli spec si copia il valore
        // del vecchio file, se c'e'.
        Path newDir = configDir.resolve("village_recruits");
        // A failure here is rethrown unchecked and, through runOnce, skips every later step for
        // this start.
        try { Files.createDirectories(newDir); }
        catch (Exception e) { throw new RuntimeException("impossibile creare " + newDir, e); }

        int moved = 0;
        // Each spec goes to its own file; the sum counts every leaf written across the five files.
        moved += migrateSpec(VRConfig.ECONOMY_SPEC,  newDir.resolve("economy.toml"),  config);
        moved += migrateSpec(VRConfig.MILITARY_SPEC, newDir.resolve("military.toml"), config);
        moved += migrateSpec(VRConfig.POLITICS_SPEC, newDir.resolve("politics.toml"), config);
        moved += migrateSpec(VRConfig.BUILDING_SPEC, newDir.resolve("building.toml"), config);
        moved += migrateSpec(VRConfig.GENERAL_SPEC,  newDir.resolve("general.toml"),  config);

        // Il vecchio file diventa .migrated: resta una copia e la migrazione non riparte.
        // Se la rinomina fallisce NON va in eccezione: i valori sono gia' nei nuovi
        // file. Lo segnalo e vado avanti.
        Path backup = configDir.resolve(OLD_FILE + ".migrated");
        try {
            // REPLACE_EXISTING overwrites an earlier .migrated backup if one is already there.
            Files.move(oldFile, backup, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            LOGGER.warn("[village_recruits] Valori migrati ma non riesco a rinominare {} in {}: rinominalo a mano, altrimenti la migrazione riparte a ogni avvio", oldFile, backup.getFileName(), e);
        }
        LOGGER.info("[village_recruits] Migrate {} impostazioni; il vecchio file resta come {}", moved, backup.getFileName());
        return moved;
    }

    // ---------------------------------------------------------------------
    // Seconda migrazione: [contracts] -> sezione naturale, per le chiavi finite
    // nella sezione sbagliata di politics.toml.
    // ---------------------------------------------------------------------

    /**
     * Le chiavi finite in [contracts], con la sezione a cui appartengono.
     */
    private static final Map<String, String> DRIFTED = Map.of(
        "workerPresenceBonus",  "economy",
        "cookFoodPerCycle",     "economy",
        "autoSellWorldPriceScale", "merchant",
        "fisheryWaterRadius",   "materials",
        "fisheryMinDepth",      "materials",
        "fisheryMinWaterCells", "materials",
        "fisheryBoatsEnabled",  "materials",
        "villageBiomeBlacklist", "expansion",
        "recruitBlockSpawnsTower", "expansion"
    );

    private static String fileOf(String section)
    {
        // Maps sections to target file names; merchant and materials live in economy.toml. Every
        // section named in DRIFTED has a case, so null is reached only for other names.
        return switch (section) {
            case "economy", "materials", "merchant" -> "economy.toml";
            case "expansion" -> "politics.toml";
            default -> null;
        };
    }

    /** Sposta le opzioni finite in [contracts] alla loro sezione. Idempotente: al
     *  secondo giro non trova nulla da spostare. @return quante ne ha spostate */
    static int relocateDrifted(Path dir)
    {
        Path from = dir.resolve("politics.toml");
        if (!Files.exists(from)) return 0;
        int moved = 0;
        try {
            // 1) leggo i valori attuali di tutto quello che e' finito in [contracts]
            Map<String, Object> found = new LinkedHashMap<>();
            // Phase one only reads, then closes the source, because phase two may write
            // politics.toml itself (the expansion keys) through a separate handle.
            try (CommentedFileConfig src = CommentedFileConfig.builder(from).sync().build()) {
                src.load();
                for (String key : DRIFTED.keySet()) {
                    Object v = src.get(List.of("contracts", key));
                    // Keys absent from [contracts] are skipped; an empty result means either
                    // nothing drifted or a previous run already moved everything.
                    if (v != null) found.put(key, v);
                }
            }
            if (found.isEmpty()) return 0;

            // 2) li scrivo nella loro sezione
            for (var e : found.entrySet()) {
                String section = DRIFTED.get(e.getKey());
                String file = fileOf(section);
                if (file == null) continue;
                Path target = dir.resolve(file);
                // Each target is loaded, updated and saved on its own, replacing whatever that
                // section key held. Example: contracts.fisheryMinDepth = 3 becomes
                // materials.fisheryMinDepth = 3 in economy.toml.
                try (CommentedFileConfig out = CommentedFileConfig.builder(target).sync().build()) {
                    out.load();
                    out.set(List.of(section, e.getKey()), e.getValue());
                    out.save();
                }
                moved++;
            }

            // 3) li rimuovo da [contracts]
            try (CommentedFileConfig src = CommentedFileConfig.builder(from).sync().build()) {
                src.load();
                for (String key : found.keySet()) src.remove(List.of("contracts", key));
                src.save();
            }
        } catch (Throwable t) {
            // Non e' critico, quindi best-effort, ma il motivo resta nel log.
            LOGGER.warn("[village_recruits] Non riesco a spostare le opzioni finite in [contracts]; quelle tarate a mano potrebbero tornare al default", t);
            // Returns 0 even when some keys were already written during phase two.
            return 0;
        }
        LOGGER.info("[village_recruits] Spostate {} opzioni da [contracts] alla loro sezione", moved);
        return moved;
    }

    /** Copia tutte le chiavi presenti nel vecchio config in questo spec. */
    private static int migrateSpec(ForgeConfigSpec spec, Path target, UnmodifiableConfig oldValues)
    {
        int moved = 0;
        try (CommentedFileConfig out = CommentedFileConfig.builder(target).sync().build()) {
            out.load();
            // Walks every leaf path of the spec, such as [economy, populationCapMax], and takes
            // the legacy value for it through lookupOld.
            for (List<String> path : paths(spec.getValues(), new ArrayList<>())) {
                Object v = lookupOld(oldValues, path);
                // Only keys found in the legacy file are written; the rest keep whatever the
                // target file already holds, or stay absent.
                if (v != null) { out.set(path, v); moved++; }
            }
            // The target file is saved even when no key matched.
            out.save();
        }
        return moved;
    }

    /** Percorsi di tutte le foglie della struttura chiavi/valori del nuovo spec. */
    private static List<List<String>> paths(UnmodifiableConfig cfg, List<String> prefix)
    {
        List<List<String>> out = new ArrayList<>();
        for (var e : cfg.valueMap().entrySet()) {
            // A fresh copy of prefix for each entry, so sibling paths do not share and keep
            // growing one list.
            List<String> here = new ArrayList<>(prefix);
            here.add(e.getKey());
            // A nested config is a section and is recursed into; any other value is a leaf.
            // Example: {tanks: {ammoCap, stepHeight}} yields [tanks, ammoCap] and [tanks,
            // stepHeight].
            if (e.getValue() instanceof UnmodifiableConfig sub) out.addAll(paths(sub, here));
            else out.add(here);
        }
        return out;
    }

    /** Cerca una chiave nel vecchio file: le sezioni venute da [features] la cercano
     *  li' (quelle parziali dopo il proprio percorso), le altre allo stesso percorso. */
    private static Object lookupOld(UnmodifiableConfig oldValues, List<String> newPath)
    {
        // Only section.key paths are remapped; a path of one name, or of three or more, is read at
        // the same path in the legacy file.
        if (newPath.size() != 2) return oldValues.get(newPath);
        String section = newPath.get(0);
        String key     = newPath.get(1);
        // Example: the new [elites, herobrineMaxHealth] reads the old [features,
        // herobrineMaxHealth] and never looks under [elites].
        if (FROM_FEATURES.contains(section)) {
            return oldValues.get(List.of("features", key));
        }
        if (PARTLY_FROM_FEATURES.contains(section)) {
            // Example: [combat, x] reads the old [combat, x] first, and only when that is missing
            // falls back to [features, x].
            Object own = oldValues.get(newPath);
            return own != null ? own : oldValues.get(List.of("features", key));
        }
        return oldValues.get(newPath);
    }
}
