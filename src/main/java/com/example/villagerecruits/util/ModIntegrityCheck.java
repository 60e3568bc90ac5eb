package com.example.villagerecruits.util;

import com.example.villagerecruits.ModSounds;
import com.example.villagerecruits.VillageRecruitsMod;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;

/**
 * Checks, once at mod construction, that this mod's build is whole: the files the host reads
 * ship with it and agree with the code.
 * <ul>
 *   <li>{@code META-INF/mods.toml} is there and declares this mod's id;</li>
 *   <li>the mixin config is there, and its plugin and every mixin class it names are in the
 *       build (a missing one fails the whole game once Mixin applies the config);</li>
 *   <li>{@code assets/village_recruits/sounds.json} declares every {@link ModSounds} name
 *       (an undeclared sound never plays).</li>
 * </ul>
 * The outcome is logged and kept for {@code ModIntegrityStatusMessage}, which tells players.
 */
public final class ModIntegrityCheck {
    private ModIntegrityCheck() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String MODS_TOML = "META-INF/mods.toml";
    private static final String MIXIN_CONFIG = VillageRecruitsMod.MODID + ".mixins.json";
    private static final String SOUNDS_JSON = "assets/" + VillageRecruitsMod.MODID + "/sounds.json";
    private static final Pattern MOD_ID_LINE =
            Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"" + Pattern.quote(VillageRecruitsMod.MODID) + "\"");

    private static boolean ran;
    private static List<String> problems = List.of();

    /** Runs the check the first time it is called; later calls do nothing. */
    public static synchronized void runOnce() {
        if (ran) return;
        ran = true;
        List<String> found = new ArrayList<>();
        ClassLoader loader = ModIntegrityCheck.class.getClassLoader();
        checkModsToml(loader, found);
        checkMixins(loader, found);
        checkSounds(loader, found);
        problems = Collections.unmodifiableList(found);
        if (found.isEmpty()) {
            LOGGER.info("[village_recruits] integrity check passed");
        } else {
            LOGGER.error("[village_recruits] integrity check FAILED ({} problem(s)):", found.size());
            for (String p : found) LOGGER.error("[village_recruits]   - {}", p);
        }
    }

    /** True when the check ran and found nothing wrong. */
    public static boolean passed() {
        runOnce();
        return problems.isEmpty();
    }

    /** What the check found wrong, in the order found; empty when it passed. */
    public static List<String> problems() {
        runOnce();
        return problems;
    }

    private static void checkModsToml(ClassLoader loader, List<String> found) {
        String toml = read(loader, MODS_TOML, found);
        if (toml != null && !MOD_ID_LINE.matcher(toml).find()) {
            found.add(MODS_TOML + " does not declare modId=\"" + VillageRecruitsMod.MODID + "\"");
        }
    }

    private static void checkMixins(ClassLoader loader, List<String> found) {
        JsonObject config = readJson(loader, MIXIN_CONFIG, found);
        if (config == null) return;
        String pkg = config.has("package") ? config.get("package").getAsString() : "";
        if (pkg.isEmpty()) found.add(MIXIN_CONFIG + " names no mixin package");
        if (config.has("plugin")) {
            requireClass(loader, config.get("plugin").getAsString(), MIXIN_CONFIG + " plugin", found);
        }
        for (String side : new String[] {"mixins", "client", "server"}) {
            if (!config.has(side)) continue;
            for (JsonElement e : config.getAsJsonArray(side)) {
                requireClass(loader, pkg + "." + e.getAsString(), MIXIN_CONFIG + " mixin", found);
            }
        }
    }

    private static void checkSounds(ClassLoader loader, List<String> found) {
        JsonObject sounds = readJson(loader, SOUNDS_JSON, found);
        if (sounds == null) return;
        for (RegistryObject<SoundEvent> sound : ModSounds.SOUNDS.getEntries()) {
            String name = sound.getId().m_135815_();
            if (!sounds.has(name)) found.add(SOUNDS_JSON + " does not declare the sound \"" + name + "\"");
        }
    }

    private static void requireClass(ClassLoader loader, String className, String what, List<String> found) {
        if (loader.getResource(className.replace('.', '/') + ".class") == null) {
            found.add(what + " " + className + " is missing from the build");
        }
    }

    private static JsonObject readJson(ClassLoader loader, String path, List<String> found) {
        String text = read(loader, path, found);
        if (text == null) return null;
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            found.add(path + " is not a valid JSON object (" + e.getMessage() + ")");
            return null;
        }
    }

    private static String read(ClassLoader loader, String path, List<String> found) {
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                found.add(path + " is missing from the build");
                return null;
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            found.add(path + " could not be read (" + e.getMessage() + ")");
            return null;
        }
    }
}
