// Stand-in for Forge 1.20.1's net.minecraftforge.client.event.RegisterKeyMappingsEvent: posted on each mod's bus
// while the client starts; each mapping registered joins the client options' key bindings.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    /** Adds the mapping to the client's key bindings. */
    public void register(KeyMapping key) {
        options.addKeyMapping(key);
    }
}
