// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.LocalPlayer: the player on this client, with its
// connection to the server, the permission level and game mode the server gave it, and the messages shown to it.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /** connection. */
    public final ClientPacketListener f_108617_;
    private final List<Component> chat = new ArrayList<>();
    private Component overlayMessage;
    private int permissionLevel;
    private boolean creative;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection) {
        super(level);
        this.f_108617_ = connection;
    }

    /** The permission level the server sent. */
    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    /** Whether the server put this player in creative mode. */
    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    /** hasPermissions. */
    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }

    /** isCreative. */
    public boolean m_7500_() {
        return creative;
    }

    /** displayClientMessage: into the chat, or over the hotbar. */
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) overlayMessage = message;
        else chat.add(message);
    }

    /** The chat lines shown to this player, oldest first. */
    public List<Component> chat() {
        return chat;
    }

    /** The message shown over the hotbar, or null. */
    public Component overlayMessage() {
        return overlayMessage;
    }
}
