// Stand-in for Mixin's org.spongepowered.asm.service.MixinService: hands out the service, whose
// bytecode provider reads classes from the class path with ASM (names in internal form a/b/C or a.b.C).
package org.spongepowered.asm.service;

import java.io.IOException;
import java.io.InputStream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

public final class MixinService {
    private static final IMixinService SERVICE = () -> name -> {
        String resource = name.replace('.', '/') + ".class";
        ClassLoader loader = MixinService.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, 0);
            return node;
        }
    };

    private MixinService() {
    }

    public static IMixinService getService() {
        return SERVICE;
    }
}
