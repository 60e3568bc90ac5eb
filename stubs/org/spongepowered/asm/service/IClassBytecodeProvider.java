// Stand-in for Mixin's org.spongepowered.asm.service.IClassBytecodeProvider: reads a class's bytecode
// into an ASM tree without loading the class.
package org.spongepowered.asm.service;

import java.io.IOException;
import org.objectweb.asm.tree.ClassNode;

public interface IClassBytecodeProvider {
    ClassNode getClassNode(String name) throws ClassNotFoundException, IOException;
}
