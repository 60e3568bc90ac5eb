// Stand-in for Forge's net.minecraftforge.fml.loading.moddiscovery.ModFile: the file (here: the class-path root) a
// mod was loaded from, found as the root whose META-INF/mods.toml declares the mod's id.
package net.minecraftforge.fml.loading.moddiscovery;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Unlike Forge's ModFile, which wraps the mod's jar, this one finds its root on each findResource
 * call by regex-matching the modId in the mods.toml files on the class path.
 */
public class ModFile {
    private final String modId;

    public ModFile(String modId) {
        this.modId = modId;
    }

    /** The path inside the mod file (it may not exist). */
    public Path findResource(String... path) {
        Path root = root();
        // When no mods.toml declares the mod, it returns a relative path under a fixed folder
        // name.
        if (root == null) return Paths.get("").resolve("__missing_mod_file__").resolve(String.join("/", path));
        return root.resolve(String.join("/", path));
    }

    private Path root() {
        Pattern declares = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"" + Pattern.quote(modId) + "\"");
        try {
            Enumeration<URL> urls = ModFile.class.getClassLoader().getResources("META-INF/mods.toml");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                String text;
                try (InputStream in = url.openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                if (!declares.matcher(text).find()) continue;
                URI uri = url.toURI();
                Path toml;
                if ("jar".equals(uri.getScheme())) {
                    try {
                        toml = FileSystems.newFileSystem(uri, Map.of()).provider().getPath(uri);
                    } catch (FileSystemAlreadyExistsException e) {
                        toml = Paths.get(uri);
                    }
                } else {
                    toml = Paths.get(uri);
                }
                return toml.getParent().getParent();
            }
        } catch (IOException | URISyntaxException e) {
            return null;
        }
        return null;
    }
}
