// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayer: a player logged in to the server, with its
// connection and the messages it is sent kept in order, its game mode (its clicks) and its operator permission level.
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
    /** gameMode: what the server does with the player's clicks on blocks and items. */
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(this);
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

    /** Back to life after his death (the respawn): full health, no fall, fire or motion, not dead. */
    public void revive() {
        f_20890_ = false;
        m_21153_(m_21233_());
        f_19789_ = 0.0F;
        m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
    }

    /** teleportTo: moves the player into that level, at that position, facing that way. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (m_9236_() != level) {
            if (m_9236_() instanceof ServerLevel from) from.leaveLevel(this);
            level.m_7967_(this);
        }
        m_7678_(x, y, z, yRot, xRot);
    }

    /** openMenu: the menu opens on the server, and the player's client (the integrated one, when there is one) opens
     *  its screen for it on its next pass, as the open-screen packet makes it: a chest menu's container screen, the one
     *  kind opened here. */
    @Override
    public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) {
        java.util.OptionalInt id = super.m_5893_(provider);
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.m_91087_();
        if (id.isPresent() && client != null && client.f_91074_ != null && f_36096_ instanceof net.minecraft.world.inventory.ChestMenu menu) {
            net.minecraft.network.chat.Component title = provider.m_5446_();
            client.m_6937_(() -> client.m_91152_(new net.minecraft.client.gui.screens.inventory.ContainerScreen(menu, client.f_91074_.m_150109_(), title)));
        }
        return id;
    }
}
