package com.example.villagerecruits.claim;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.recruits.world.RecruitsClaim;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Moves a player who logs back in inside a village that changed hands while he was away and whose
 * new owner is at war with him. On logout the owner of the claim he stands in is written into his
 * persistent data; at login it is compared with the owner now. He is sent to the nearest village of
 * his own faction, else the nearest allied one, else open ground away from every village, and told
 * why. Creative and spectator players are never moved.
 */
public class PlayerLoginEvacuation {

    private static final String TAG_LOGOUT_OWNER = "VR_LogoutClaimOwner";
    /** Rings tried past the configured retreat distance, each this much further. */
    private static final int RETREAT_RINGS = 4;
    private static final int RETREAT_RING_STEP = 100;
    private static final int RETREAT_SAMPLES = 16;

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        RecruitsClaim claim = VillageClaimIntegration.getClaimAt(level, player.m_20183_());
        String owner = claim == null ? null : claim.getOwnerFactionStringID();
        player.getPersistentData().m_128359_(TAG_LOGOUT_OWNER, owner == null ? "" : owner);
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        String before = player.getPersistentData().m_128461_(TAG_LOGOUT_OWNER);
        player.getPersistentData().m_128473_(TAG_LOGOUT_OWNER);
        if (!VRConfig.COMMON.LOGIN_EVACUATION_ENABLED.get()) return;
        if (before.isEmpty() || player.m_7500_() || player.m_5833_()) return;

        RecruitsClaim claim = VillageClaimIntegration.getClaimAt(level, player.m_20183_());
        String now = claim == null ? null : claim.getOwnerFactionStringID();
        if (now == null || now.equals(before)) return;
        Team team = player.m_5647_();
        String mine = team == null ? null : team.m_5758_();
        if (mine == null || !FactionTargeting.atWar(mine, now)) return;

        BlockPos lost = VillageClaimIntegration.getClaimCenterAt(level, player.m_20183_());
        if (lost == null) lost = player.m_20183_();
        String where;
        BlockPos dest = nearestCenter(level, player.m_20183_(), mine, false);
        if (dest != null) {
            where = "the nearest village of your faction";
        } else if ((dest = nearestCenter(level, player.m_20183_(), mine, true)) != null) {
            where = "the nearest allied village";
        } else {
            dest = retreatSpot(level, lost);
            where = "open ground away from the lost village";
        }
        if (dest == null) return;
        BlockPos spot = dest;
        if (!where.startsWith("open")) {
            BlockPos near = VRSpawn.deploySpotAround(level, dest, 4.0, level.f_46441_.m_188500_() * Math.PI * 2.0);
            if (near != null) spot = near;
        }
        VRTeleport.teleportPlayer(level, player, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
        player.m_213846_(Component.m_237113_("The village you logged out in was conquered by "
                + VillageAnnouncer.factionDisplayName(level, now).getString() + " while you were away. You were moved to "
                + where + ".").m_130940_(ChatFormatting.GOLD));
    }

    /** Nearest centre of the player's own faction, or (allies) of a faction allied with it. */
    private static BlockPos nearestCenter(ServerLevel level, BlockPos from, String mine, boolean allies) {
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        for (Map.Entry<BlockPos, String> e : VillageClaimIntegration.getAllCentersWithFactions(level).entrySet()) {
            String owner = e.getValue();
            if (owner == null) continue;
            boolean fits = allies ? FactionTargeting.allied(mine, owner) && !owner.equals(mine) : owner.equals(mine);
            if (!fits) continue;
            double d = e.getKey().m_123331_(from);
            if (d < bestSq) { bestSq = d; best = e.getKey(); }
        }
        return best;
    }

    /**
     * Surface ground under open sky, out of water, on rings from the retreat distance outward,
     * keeping the minimum distance from every village; null when no ring has such a spot.
     */
    private static BlockPos retreatSpot(ServerLevel level, BlockPos lost) {
        int base = VRConfig.COMMON.LOGIN_EVACUATION_RETREAT_DISTANCE.get();
        double min = VRConfig.COMMON.LOGIN_EVACUATION_MIN_VILLAGE_DISTANCE.get();
        double minSq = min * min;
        Map<BlockPos, String> villages = VillageClaimIntegration.getAllCentersWithFactions(level);
        for (int ring = 0; ring <= RETREAT_RINGS; ring++) {
            int r = base + ring * RETREAT_RING_STEP;
            for (int i = 0; i < RETREAT_SAMPLES; i++) {
                double a = 2.0 * Math.PI * i / RETREAT_SAMPLES;
                int x = lost.m_123341_() + (int) Math.round(Math.cos(a) * r);
                int z = lost.m_123343_() + (int) Math.round(Math.sin(a) * r);
                if (VRSpawn.surfaceIsWater(level, x, z)) continue;
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
                BlockPos feet = new BlockPos(x, y, z);
                if (VRSpawn.isWet(level, feet.m_7495_()) || !VRSpawn.isBodyClear(level, feet)) continue;
                boolean clear = true;
                for (BlockPos v : villages.keySet()) {
                    double dx = v.m_123341_() - x, dz = v.m_123343_() - z;
                    if (dx * dx + dz * dz < minSq) { clear = false; break; }
                }
                if (clear) return feet;
            }
        }
        return null;
    }
}
