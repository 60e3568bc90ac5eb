// Stand-in for Forge's net.minecraftforge.registries.RegistryObject: a handle to a value a
// DeferredRegister registers; get() gives the value, made on the register's registration or first get().
package net.minecraftforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final Supplier<? extends T> factory;
    private final IForgeRegistry<? super T> registry;
    private T value;

    RegistryObject(ResourceLocation name, Supplier<? extends T> factory, IForgeRegistry<? super T> registry) {
        this.name = name;
        this.factory = factory;
        this.registry = registry;
    }

    /** Makes the value (once) and puts it into the registry. */
    synchronized void create() {
        if (value != null) return;
        T made = factory.get();
        if (made == null) {
            throw new NullPointerException("Registry object " + name + " was supplied as null");
        }
        value = made;
        registry.register(name, made);
    }

    @Override
    public T get() {
        if (value == null) {
            create();
        }
        return value;
    }

    public ResourceLocation getId() {
        return name;
    }

    public boolean isPresent() {
        return value != null;
    }

    @Override
    public String toString() {
        return "RegistryObject[" + name + "]";
    }
}
