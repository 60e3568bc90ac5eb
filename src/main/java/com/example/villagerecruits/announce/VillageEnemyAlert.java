package com.example.villagerecruits.announce;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.scores.Team;

/**
 * Tells the players of a village's own faction when its soldiers run into an enemy: what it is,
 * its faction and where. Only players near the enemy, or near the village centre, are told; the
 * same enemy alerts again only after the cooldown, and it glows for a while so it can be picked out.
 */
public final class VillageEnemyAlert {

    private VillageEnemyAlert() {
    }

    /** Enemy -> game time of its last alert. */
    private static final Map<UUID, Long> LAST_ALERT = new HashMap<>();

    public static void onDetected(ServerLevel level, VillageNPCGroupManager.NPCGroup group, LivingEntity enemy) {
        if (level == null || group == null || enemy == null) return;
        if (!VRConfig.COMMON.ANNOUNCE_ENEMY_SPOTTED.get()) return;
        String faction = factionOf(group);
        if (faction == null) return;

        long now = level.m_46467_();
        Long last = LAST_ALERT.get(enemy.m_20148_());
        if (last != null && now >= last && now - last < VRConfig.COMMON.ENEMY_ALERT_COOLDOWN_TICKS.get()) return;

        double r = VRConfig.COMMON.ENEMY_ALERT_RADIUS.get();
        double cr = VRConfig.COMMON.ENEMY_ALERT_CENTER_RADIUS.get();
        BlockPos center = group.patrolCenter;
        BlockPos at = enemy.m_20183_();
        String theirs = FactionTargeting.factionOf(enemy);
        Component msg = Component.m_237113_("[Village] ").m_130940_(ChatFormatting.RED)
                .m_7220_(Component.m_237113_("Enemy spotted: ").m_130940_(ChatFormatting.GOLD))
                .m_7220_(enemy.m_7755_().m_6881_().m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(theirs == null || theirs.isEmpty() ? "" : " of ")
                        .m_130940_(ChatFormatting.GOLD))
                .m_7220_(theirs == null || theirs.isEmpty() ? Component.m_237113_("")
                        : VillageAnnouncer.factionDisplayName(level, theirs).m_6881_().m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(" at " + at.m_123341_() + ", " + at.m_123342_() + ", " + at.m_123343_())
                        .m_130940_(ChatFormatting.GRAY));

        boolean told = false;
        for (ServerPlayer player : level.m_6907_()) {
            Team team = player.m_5647_();
            if (team == null || !faction.equals(team.m_5758_())) continue;
            boolean nearEnemy = player.m_20280_(enemy) <= r * r;
            boolean nearHome = cr > 0 && center != null && player.m_20183_().m_123331_(center) <= cr * cr;
            if (!nearEnemy && !nearHome) continue;
            player.m_213846_(msg);
            told = true;
        }
        if (told) LAST_ALERT.put(enemy.m_20148_(), now);
        int glow = VRConfig.COMMON.ENEMY_ALERT_GLOW_TICKS.get();
        if (told && glow > 0) enemy.m_7292_(new MobEffectInstance(MobEffects.f_19619_, glow, 0, false, false));
    }

    /** The faction named in a village group's id ({@code <faction>_center_x_y_z}). */
    private static String factionOf(VillageNPCGroupManager.NPCGroup group) {
        if (group.groupID == null) return null;
        int sep = group.groupID.lastIndexOf("_center_");
        return sep > 0 ? group.groupID.substring(0, sep) : null;
    }

    /** Forget every cooldown. */
    public static void reset() {
        LAST_ALERT.clear();
    }
}
