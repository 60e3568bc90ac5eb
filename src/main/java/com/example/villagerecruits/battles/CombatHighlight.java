package com.example.villagerecruits.battles;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.AABB;

/**
 * Outlines the soldiers around a player while a battle or siege is being fought near him. Fights
 * report their site through {@link #around}; once a second {@link #tickPlayers} gives every recruit
 * within {@code highlightRadius} of a player near a live fight a short glow. The colour (ally or
 * enemy) is chosen on each player's client.
 */
public final class CombatHighlight {
    private CombatHighlight() {}

    /** A site not reported for this long no longer counts as a fight (a siege reports every 100 ticks). */
    private static final long FIGHT_STALE_TICKS = 120L;
    /** Players within this distance of a fight's site are looked at. */
    private static final double FIGHT_REACH = 128.0;
    /** Glow length; outlasts the one-second pass so the outline does not flicker. */
    private static final int GLOW_TICKS = 40;

    /** Per dimension: fight site (packed BlockPos) -> game time last reported. */
    private static final Map<Object, Map<Long, Long>> SITES = new HashMap<>();

    /** A fight is going on at {@code site} right now. */
    public static void around(ServerLevel level, BlockPos site) {
        if (level == null || site == null) return;
        SITES.computeIfAbsent(level.m_46472_(), k -> new HashMap<>()).put(site.m_121878_(), level.m_46467_());
    }

    /** One pass: outline the soldiers around each player near a live fight. */
    public static void tickPlayers(ServerLevel level) {
        if (level == null) return;
        Map<Long, Long> sites = SITES.get(level.m_46472_());
        if (sites == null || sites.isEmpty()) return;
        long now = level.m_46467_();
        for (Iterator<Long> it = sites.values().iterator(); it.hasNext(); ) {
            long at = it.next();
            if (now - at > FIGHT_STALE_TICKS || at > now) it.remove();
        }
        if (sites.isEmpty() || !VRConfig.COMMON.COMBAT_HIGHLIGHT.get()) return;
        int radius = VRConfig.COMMON.COMBAT_HIGHLIGHT_RADIUS.get();
        if (radius <= 0) return;
        double reachSq = FIGHT_REACH * FIGHT_REACH;
        for (ServerPlayer player : level.m_6907_()) {
            BlockPos here = player.m_20183_();
            boolean near = false;
            for (long packed : sites.keySet()) {
                if (BlockPos.m_122022_(packed).m_123331_(here) <= reachSq) { near = true; break; }
            }
            if (!near) continue;
            AABB box = new AABB(here).m_82400_(radius);
            double r2 = (double) radius * radius;
            for (AbstractRecruitEntity r : level.m_6443_(AbstractRecruitEntity.class, box,
                    e -> e.m_6084_() && e.m_20280_(player) <= r2)) {
                r.m_7292_(new MobEffectInstance(MobEffects.f_19619_, GLOW_TICKS, 0, false, false));
            }
        }
    }
}
