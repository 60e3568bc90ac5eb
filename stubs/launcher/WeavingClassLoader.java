// The stand-in launcher's own class loader (a real launcher's transforming loader, as ModLauncher's is for
// Forge): loads the game and mod classes of the class path's folders (target/classes, target/test-classes)
// through Mixin's transformer, each with its folder as CodeSource; everything else comes from the parent.
// Made once, after Mixin is booted with the mixin configs found at the folders' roots.
package launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public class WeavingClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    // Loaded by the parent only: the JDK, Mixin with ASM, and the launcher's own classes.
    private static final String[] PARENT_ONLY = {"java.", "javax.", "jdk.", "sun.", "org.spongepowered.", "org.objectweb.", "launcher."};
    private static WeavingClassLoader instance;
    private final List<URL> folders = new ArrayList<>();
    private final List<ProtectionDomain> domains = new ArrayList<>();
    private IMixinTransformer transformer;

    private WeavingClassLoader(ClassLoader parent) throws IOException {
        super("weaving", parent);
        for (URL url : Collections.list(parent.getResources(""))) {
            if (!url.getProtocol().equals("file")) continue;
            folders.add(url);
            domains.add(new ProtectionDomain(new CodeSource(url, (CodeSigner[]) null), null, this, null));
        }
    }

    /** The weaving loader of this process, Mixin booted and in its default phase when it is first asked for. */
    public static synchronized WeavingClassLoader get() {
        if (instance == null) {
            try {
                instance = new WeavingClassLoader(WeavingClassLoader.class.getClassLoader());
                MixinBootstrap.init();
                for (URL folder : instance.folders) {
                    String[] configs = new File(folder.toURI()).list((dir, name) -> name.endsWith(".mixins.json"));
                    if (configs != null) for (String config : configs) Mixins.addConfiguration(config);
                }
                Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
                gotoPhase.setAccessible(true);
                gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
                gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
                instance.transformer = ((LauncherMixinService) MixinService.getService()).transformer();
            } catch (IOException | URISyntaxException | ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot boot Mixin", e);
            }
        }
        return instance;
    }

    /** Whether this class was loaded (and woven) by the weaving loader. */
    public static boolean weaves(Class<?> c) {
        return c.getClassLoader() instanceof WeavingClassLoader;
    }

    /** Runs the public static method of the weaving loader's copy of this class, with it as context loader. */
    public static Object enter(Class<?> c, String method, Class<?>[] types, Object... args) throws Exception {
        Thread.currentThread().setContextClassLoader(get());
        try {
            return Class.forName(c.getName(), true, get()).getMethod(method, types).invoke(null, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof Exception ex ? ex : e;
        }
    }

    URL[] folders() {
        return folders.toArray(URL[]::new);
    }

    /** The bytes of a resource the loader finds, or null. */
    static byte[] bytes(ClassLoader loader, String resource) throws IOException {
        try (InputStream in = loader.getResourceAsStream(resource)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_ONLY) if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = findInFolders(name);
            if (c == null) return super.loadClass(name, resolve);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private Class<?> findInFolders(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/') + ".class";
        for (int i = 0; i < folders.size(); i++) {
            File file;
            try {
                file = new File(new URL(folders.get(i), path).toURI());
            } catch (IOException | URISyntaxException e) {
                continue;
            }
            if (!file.isFile()) continue;
            try {
                byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
                if (transformer != null) bytes = transformer.transformClassBytes(name, name, bytes);
                return defineClass(name, bytes, 0, bytes.length, domains.get(i));
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
        return null;
    }
}
