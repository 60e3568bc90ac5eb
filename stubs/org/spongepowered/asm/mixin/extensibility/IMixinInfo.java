// Stand-in for Mixin's org.spongepowered.asm.mixin.extensibility.IMixinInfo: what is known of a mixin.
package org.spongepowered.asm.mixin.extensibility;

public interface IMixinInfo {
}
