// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayer: a player logged in to the server, with its
// connection and the messages it is sent kept in order, and its operator permission level.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl f_8906_;
    private final MinecraftServer server;
    private final String name;
    private final List<Component> received = new ArrayList<>();
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID id, String name) {
        super(level);
        this.server = server;
        this.name = name;
        this.uuid = id;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    public MinecraftServer m_20194_() { return server; }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    public void m_213846_(Component message) { received.add(message); }

    public void sendSystemMessage(Component message) { m_213846_(message); }

    /** What this player has been sent, in order. */
    public List<Component> receivedMessages() { return received; }

    /** The player's name. */
    public String name() { return name; }

    public int permissionLevel() { return permissionLevel; }

    /** hasPermissions: whether the player is an operator of at least that level. */
    public boolean m_20310_(int level) { return permissionLevel >= level; }

    /** Makes the player an operator of that level (0: none, 4: owner). */
    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    /** teleportTo: moves the player into that level, at that position, facing that way. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (m_9236_() != level) {
            if (m_9236_() instanceof ServerLevel from) from.leaveLevel(this);
            level.m_7967_(this);
        }
        m_7678_(x, y, z, yRot, xRot);
    }
}
