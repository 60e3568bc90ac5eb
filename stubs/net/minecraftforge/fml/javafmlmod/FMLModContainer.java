// Stand-in for Forge's net.minecraftforge.fml.javafmlmod.FMLModContainer: loads one @Mod class: makes
// its FMLJavaModLoadingContext (with the mod bus), constructs the mod (constructor taking the context,
// or none), then registers the mod's @Mod.EventBusSubscriber classes.
package net.minecraftforge.fml.javafmlmod;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;

public class FMLModContainer {
    private final String modId;
    private final Class<?> modClass;
    private final FMLJavaModLoadingContext context;
    private Object modInstance;

    public FMLModContainer(Class<?> modClass) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) {
            throw new IllegalArgumentException(modClass.getName() + " is not annotated with @Mod");
        }
        this.modId = mod.value();
        this.modClass = modClass;
        this.context = new FMLJavaModLoadingContext(modId);
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return context.getModEventBus();
    }

    public Object getMod() {
        return modInstance;
    }

    public void constructMod() {
        try {
            Constructor<?> withContext = null;
            for (Constructor<?> c : modClass.getConstructors()) {
                if (c.getParameterCount() == 1 && c.getParameterTypes()[0] == FMLJavaModLoadingContext.class) {
                    withContext = c;
                }
            }
            modInstance = withContext != null ? withContext.newInstance(context)
                    : modClass.getConstructor().newInstance();
        } catch (InvocationTargetException e) {
            // A RuntimeException or Error from the constructor is rethrown unchanged and other
            // failures become IllegalStateException, whereas Forge wraps any failure in a
            // ModLoadingException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new IllegalStateException("Failed to create mod instance of " + modId, cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to create mod instance of " + modId, e);
        }
        AutomaticEventSubscriber.inject(modId, modClass, getEventBus());
    }
}
