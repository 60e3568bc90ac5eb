// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket: tells a client
// where an entity now is.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundTeleportEntityPacket implements Packet<Object> {
    private final int id;
    private final double x, y, z;

    public ClientboundTeleportEntityPacket(Entity e) {
        this.id = e.m_19879_();
        this.x = e.m_20185_();
        this.y = e.m_20186_();
        this.z = e.m_20189_();
    }

    public int getId() { return id; }
}
