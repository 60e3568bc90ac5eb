// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.Constant: a constant in the target method, matched by value (nothing weaves here).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface Constant {
    float floatValue() default 0.0F;
}
