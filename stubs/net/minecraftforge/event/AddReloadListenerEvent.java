// Stand-in for Forge's net.minecraftforge.event.AddReloadListenerEvent: fired on the Forge bus each time the
// server (re)loads its data packs, before the new data is read.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public class AddReloadListenerEvent extends Event {
    public AddReloadListenerEvent() {}
}
