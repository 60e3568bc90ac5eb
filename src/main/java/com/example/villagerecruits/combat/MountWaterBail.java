package com.example.villagerecruits.combat;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Unsticks a mounted recruit in water. If the recruit or the {@link AbstractHorse} it rides stays in
 * water for longer than the configured number of ticks, the rider is dismounted and teleported to the
 * nearest dry bank.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class MountWaterBail {
    private static final String WET_SINCE = "VR_MountWetSince";
    private static final int INTERVAL = 10; // 2x/sec

    private MountWaterBail() {}

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return;
        if (recruit.f_19797_ % INTERVAL != 0) return;

        int bailAfter = VRConfig.COMMON.MOUNT_WATER_BAIL_TICKS.get();
        if (bailAfter <= 0) return;

        CompoundTag data = recruit.getPersistentData();
        Entity vehicle = recruit.m_20202_();
        if (!(vehicle instanceof AbstractHorse mount)) {
            if (data.m_128441_(WET_SINCE)) data.m_128473_(WET_SINCE);
            return;
        }

        boolean wet = mount.m_20069_() || recruit.m_20069_();
        long now = level.m_46467_();
        if (!wet) {
            if (data.m_128441_(WET_SINCE)) data.m_128473_(WET_SINCE);
            return;
        }

        long since = data.m_128454_(WET_SINCE);
        if (since <= 0L || since > now) { data.m_128356_(WET_SINCE, now); return; }
        if (now - since < bailAfter) return;

        bail(level, recruit, mount);
        data.m_128473_(WET_SINCE);
    }

    /** Eject the rider and put them back on a dry bank. Best-effort: if no shore is found, they just stand. */
    private static void bail(ServerLevel level, AbstractRecruitEntity recruit, AbstractHorse mount) {
        recruit.m_8127_();
        BlockPos shore = findShore(level, recruit.m_20183_());
        if (shore != null) {
            VRTeleport.hardTeleport(level, recruit, shore.m_123341_() + 0.5, shore.m_123342_(), shore.m_123343_() + 0.5);
        }
        // A mount without an owner is removed.
        if (mount.m_21805_() == null) mount.m_146870_();
    }

    /** Nearest dry, walkable position with solid ground under it within the configured radius, or null. */
    private static BlockPos findShore(ServerLevel level, BlockPos from) {
        int r = VRConfig.COMMON.MOUNT_WATER_BAIL_SHORE_RADIUS.get();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dy = -2; dy <= 3; dy++) {
                    BlockPos foot = from.m_7918_(dx, dy, dz);
                    if (!level.m_8055_(foot.m_7495_()).m_60804_(level, foot.m_7495_())) continue; // need ground
                    if (!level.m_8055_(foot).m_60795_() || !level.m_8055_(foot.m_7494_()).m_60795_()) continue;
                    if (!level.m_6425_(foot).m_76178_() || !level.m_6425_(foot.m_7495_()).m_76178_()) continue; // dry feet+stand
                    double d = foot.m_123331_(from);
                    if (d < bestDist) { bestDist = d; best = foot; }
                }
            }
        }
        return best;
    }
}
