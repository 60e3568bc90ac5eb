// Stand-in for Forge's net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber: registers a mod's
// @Mod.EventBusSubscriber classes on the FORGE bus (MinecraftForge.EVENT_BUS) or the mod's MOD bus,
// for the current Dist. The classes are found by reading (with ASM, without loading) every class in
// the mod's own file: the directory or jar its @Mod class was loaded from. A subscriber belongs to the
// mod whose id it names; one naming none belongs to the mod that the file's mods.toml declares.
package net.minecraftforge.fml.javafmlmod;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.ModsToml;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class AutomaticEventSubscriber {
    private static final String SUBSCRIBER = Type.getDescriptor(Mod.EventBusSubscriber.class);

    private AutomaticEventSubscriber() {
    }

    public static void inject(String modId, Class<?> modClass, IEventBus modBus) {
        ClassLoader loader = modClass.getClassLoader();
        for (ClassNode node : scan(modClass)) {
            AnnotationNode ann = subscriberAnnotation(node);
            if (ann == null) continue;
            String annModId = "";
            Mod.EventBusSubscriber.Bus bus = Mod.EventBusSubscriber.Bus.FORGE;
            List<Dist> dists = List.of(Dist.CLIENT, Dist.DEDICATED_SERVER);
            if (ann.values != null) {
                for (int i = 0; i + 1 < ann.values.size(); i += 2) {
                    String key = (String) ann.values.get(i);
                    Object value = ann.values.get(i + 1);
                    switch (key) {
                        case "modid" -> annModId = (String) value;
                        case "bus" -> bus = Mod.EventBusSubscriber.Bus.valueOf(((String[]) value)[1]);
                        case "value" -> {
                            List<Dist> listed = new ArrayList<>();
                            for (Object o : (List<?>) value) listed.add(Dist.valueOf(((String[]) o)[1]));
                            dists = listed;
                        }
                        default -> {
                        }
                    }
                }
            }
            if (!annModId.isEmpty() && !annModId.equals(modId)) continue;
            // One naming no mod belongs to the mod its file's mods.toml declares (not to a stood-in mod sharing the folder).
            if (annModId.isEmpty() && ModsToml.mods().get(modId) == null) continue;
            if (!dists.contains(FMLEnvironment.dist)) continue;
            Class<?> subscriber;
            try {
                subscriber = Class.forName(node.name.replace('/', '.'), true, loader);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Failed to load mod class " + node.name, e);
            }
            (bus == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(subscriber);
        }
    }

    private static AnnotationNode subscriberAnnotation(ClassNode node) {
        for (List<AnnotationNode> list : List.of(
                node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations,
                node.invisibleAnnotations == null ? List.<AnnotationNode>of() : node.invisibleAnnotations)) {
            for (AnnotationNode a : list) {
                if (SUBSCRIBER.equals(a.desc)) return a;
            }
        }
        return null;
    }

    /** Reads the class headers (annotations, no code) of every class in the mod class's own file. */
    private static List<ClassNode> scan(Class<?> modClass) {
        List<ClassNode> out = new ArrayList<>();
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class")).sorted()::iterator) {
                        try (InputStream in = Files.newInputStream(p)) {
                            out.add(read(in));
                        }
                    }
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry e = entries.nextElement();
                        if (!e.getName().endsWith(".class")) continue;
                        try (InputStream in = jar.getInputStream(e)) {
                            out.add(read(in));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static ClassNode read(InputStream in) throws IOException {
        ClassNode node = new ClassNode();
        new ClassReader(in).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return node;
    }
}
