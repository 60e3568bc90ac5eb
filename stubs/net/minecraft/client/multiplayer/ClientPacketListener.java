// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientPacketListener: the client's end of the
// connection; a command the player sends is handed to whatever carries it to the server.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

public class ClientPacketListener {
    private final Consumer<String> commandSender;

    /** @param commandSender takes each command (without its leading slash) to the server */
    public ClientPacketListener(Consumer<String> commandSender) {
        this.commandSender = commandSender;
    }

    /** sendCommand. */
    public void m_246623_(String command) {
        commandSender.accept(command);
    }
}
