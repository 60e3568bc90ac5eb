// Stand-in for Mixin's org.spongepowered.asm.service.IMixinService: the environment Mixin runs in.
package org.spongepowered.asm.service;

public interface IMixinService {
    IClassBytecodeProvider getBytecodeProvider();
}
