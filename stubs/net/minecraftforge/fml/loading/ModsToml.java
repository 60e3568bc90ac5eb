// Part of the Forge stand-ins (no Forge counterpart by this name): reads the [[mods]] entries (modId,
// version) of every META-INF/mods.toml on the class path, which is what FML's mod discovery reads, and
// knows the mods that are stood in by stand-ins here (Recruits, Workers, Easy Villagers).
package net.minecraftforge.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ModsToml {
    /** The mods whose classes are stood in by stubs/, loaded alongside this one. */
    private static final List<String> STOOD_IN = List.of("recruits", "workers", "easy_villagers");

    /** The other mods stood in here that load only when named by -Dstandin.mods (a list of ids, or "all"),
     *  as a server loads what is in its mods folder. */
    public static final List<String> OPTIONAL = List.of("laendli_transport", "laendli_recruits_compat",
            "immersive_aircraft", "immersiveaircraftscompat", "musketmod", "warium", "recruitswr", "tacz",
            "recruitstacz", "curios", "jei");

    private static Map<String, String> versions;

    private ModsToml() {
    }

    /** Mod id to declared version (null when only stood in, with no mods.toml of its own). */
    public static synchronized Map<String, String> mods() {
        if (versions == null) {
            Map<String, String> found = new LinkedHashMap<>();
            try {
                ClassLoader loader = ModsToml.class.getClassLoader();
                Enumeration<URL> urls = loader.getResources("META-INF/mods.toml");
                while (urls.hasMoreElements()) {
                    try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        Config toml = new TomlParser().parse(r);
                        List<UnmodifiableConfig> mods = toml.get("mods");
                        if (mods == null) continue;
                        for (UnmodifiableConfig mod : mods) {
                            String id = mod.get("modId");
                            if (id != null) found.put(id, mod.get("version"));
                        }
                    }
                }
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            for (String id : STOOD_IN) found.putIfAbsent(id, null);
            versions = Collections.unmodifiableMap(found);
        }
        // The optional ones as the property names them when asked (a test sets it just before the start, after
        // its classes were loaded).
        List<String> named = List.of(System.getProperty("standin.mods", "").split(","));
        Map<String, String> all = new LinkedHashMap<>(versions);
        for (String id : OPTIONAL) if (named.contains("all") || named.contains(id)) all.putIfAbsent(id, null);
        return Collections.unmodifiableMap(all);
    }
}
