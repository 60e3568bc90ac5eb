// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.At: where in the target method an injector applies (HEAD, RETURN, TAIL, ...) (nothing weaves here).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface At {
    String value();
}
