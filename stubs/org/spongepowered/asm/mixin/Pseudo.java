// Stand-in for Mixin's org.spongepowered.asm.mixin.Pseudo: marks a mixin whose target may be absent (nothing weaves here).
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Pseudo {
}
