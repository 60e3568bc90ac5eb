// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.ModifyConstant: replaces a constant in the
// target methods by the handler's result (nothing weaves here).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ModifyConstant {
    String[] method() default {};

    Constant[] constant() default {};

    boolean remap() default true;

    int require() default -1;
}
