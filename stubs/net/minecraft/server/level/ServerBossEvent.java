// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerBossEvent: a boss bar shown to a set of players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    /**
     * Only the player set changes here, while the game also sends each player boss-bar packets.
     */
    public void m_6543_(ServerPlayer p) { players.add(p); }

    public void m_6539_(ServerPlayer p) { players.remove(p); }

    public void m_7706_() { players.clear(); }

    public Collection<ServerPlayer> players() { return new ArrayList<>(players); }

    public void m_8321_(boolean visible) { this.visible = visible; }

    public boolean isVisible() { return visible; }
}
