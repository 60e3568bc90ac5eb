// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus: register listeners, post events.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
    /** Registers the static @SubscribeEvent methods of a Class, or the instance ones of an object. */
    void register(Object target);

    /** Gives the event to every listener of its type; returns whether it ended canceled. */
    boolean post(Event event);
}
