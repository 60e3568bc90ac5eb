// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientPacketListener: the client's end of the
// connection; a command the player sends, and the hotbar slot he selects, are handed to whatever carries them to the
// server.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

public class ClientPacketListener {
    private final Consumer<String> commandSender;
    private final IntConsumer carriedItemSender;

    /** @param commandSender takes each command (without its leading slash) to the server
     *  @param carriedItemSender takes the selected hotbar slot to the server */
    public ClientPacketListener(Consumer<String> commandSender, IntConsumer carriedItemSender) {
        this.commandSender = commandSender;
        this.carriedItemSender = carriedItemSender;
    }

    /** Sends the selected hotbar slot (the set-carried-item packet). */
    public void sendCarriedItem(int slot) {
        carriedItemSender.accept(slot);
    }

    /** sendCommand. */
    public void m_246623_(String command) {
        commandSender.accept(command);
    }
}
