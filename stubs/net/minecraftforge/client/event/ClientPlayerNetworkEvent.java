// Stand-in for Forge 1.20.1's net.minecraftforge.client.event.ClientPlayerNetworkEvent: fired on the client when
// its player joins or leaves a server.
package net.minecraftforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.eventbus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    private final LocalPlayer player;

    protected ClientPlayerNetworkEvent(LocalPlayer player) {
        this.player = player;
    }

    /** The player, or null when the client left before it had one. */
    public LocalPlayer getPlayer() {
        return player;
    }

    /** The client's player left the server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(LocalPlayer player) {
            super(player);
        }
    }
}
