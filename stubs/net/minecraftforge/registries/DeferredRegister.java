// Stand-in for Forge's net.minecraftforge.registries.DeferredRegister: collects a mod's entries for one
// registry and registers them all when register(modBus) is called.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final List<RegistryObject<? extends T>> entries = new ArrayList<>();
    private boolean registered;

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        if (registered) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after it was registered");
        }
        ResourceLocation key = new ResourceLocation(modid, name);
        for (RegistryObject<? extends T> e : entries) {
            if (e.getId().equals(key)) {
                throw new IllegalArgumentException("Duplicate registration " + name);
            }
        }
        RegistryObject<I> ret = new RegistryObject<>(key, sup, registry);
        entries.add(ret);
        return ret;
    }

    /** Every entry added so far, in the order added (read-only). */
    public java.util.Collection<RegistryObject<T>> getEntries() {
        @SuppressWarnings("unchecked")
        java.util.Collection<RegistryObject<T>> all = (java.util.Collection<RegistryObject<T>>) (java.util.Collection<?>) entries;
        return java.util.Collections.unmodifiableCollection(all);
    }

    /** Registers every entry into the registry now, in the order they were added. */
    public void register(IEventBus bus) {
        registered = true;
        for (RegistryObject<? extends T> entry : entries) {
            entry.create();
        }
    }
}
