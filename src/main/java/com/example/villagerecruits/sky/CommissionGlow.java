package com.example.villagerecruits.sky;

import com.example.villagerecruits.config.VRConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * A freshly delivered commissioned airframe glows for the player who paid for it, until he
 * walks up to it (commissionGlowNear) or the backstop timer (commissionGlowTicks) runs out.
 */
public final class CommissionGlow {
    private CommissionGlow() {}

    private record Glow(UUID owner, long until) {}

    /** Glowing airframes by entity id. */
    private static final Map<UUID, Glow> GLOWING = new HashMap<>();

    public static void reset() {
        GLOWING.clear();
    }

    /** Light up {@code craft} for {@code owner}. Does nothing when the glow is switched off. */
    public static void start(ServerLevel level, Entity craft, UUID owner) {
        int ticks = VRConfig.COMMON.SKY_COMMISSION_GLOW_TICKS.get();
        if (level == null || craft == null || owner == null || ticks <= 0) return;
        craft.m_146915_(true);
        GLOWING.put(craft.m_20148_(), new Glow(owner, level.m_46467_() + ticks));
    }

    public static void tick(ServerLevel level) {
        if (level == null || GLOWING.isEmpty()) return;
        long now = level.m_46467_();
        double near = VRConfig.COMMON.SKY_COMMISSION_GLOW_NEAR.get();
        Iterator<Map.Entry<UUID, Glow>> it = GLOWING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Glow> e = it.next();
            Entity craft = level.m_8791_(e.getKey());
            boolean over = now >= e.getValue().until();
            if (!over && craft != null) {
                Player owner = level.m_46003_(e.getValue().owner());
                over = owner != null && owner.m_20182_().m_82557_(craft.m_20182_()) <= near * near;
            }
            // Not loaded: keep the record, so its saved glow is put out when it loads again.
            if (!over || craft == null) continue;
            if (craft != null) craft.m_146915_(false);
            it.remove();
        }
    }
}
