/*
 * Keeps each client's view of which recruits show a leader banner in step with the server, using
 * S2CLeaderBanner packets that carry an entity id and a show or hide flag. Tracking start sends a
 * show packet only for recruits that qualify at that moment. Tracking stop always sends a hide
 * packet. onLeaderStateChanged lets other code broadcast promotions and demotions to all current
 * trackers.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.network.S2CLeaderBanner;
import com.example.villagerecruits.network.VRNetwork;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server→client sync for the leader banner, driven by the recruit's
 * {@code VR_VillageLeader} and {@code VR_FieldCmd} tags.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class LeaderBannerSync {
    private LeaderBannerSync() {}

    /** Tells a player about a banner-wearing recruit when it starts tracking it. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // The config switch gates only showing. onStopTracking has no such check, so banners
        // already shown are still cleared after the switch is turned off.
        if (!VRConfig.COMMON.LEADER_BANNER_ENABLED.get()) return;
        if (!(event.getTarget() instanceof AbstractRecruitEntity e)) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!wearsBanner(e)) return;
        VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new S2CLeaderBanner(e.m_19879_(), true));
    }

    /** Clears the banner on the client when the player stops tracking the recruit. */
    @SubscribeEvent
    public static void onStopTracking(PlayerEvent.StopTracking event) {
        if (!(event.getTarget() instanceof AbstractRecruitEntity e)) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // The hide packet goes out for every recruit, banner or not, so the client never keeps a
        // stale banner for an entity it no longer tracks.
        VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new S2CLeaderBanner(e.m_19879_(), false));
    }

    /** Does this recruit show a banner: a village leader, or under a field command. */
    private static boolean wearsBanner(AbstractRecruitEntity e) {
        CompoundTag data = e.getPersistentData();
        boolean field = data.m_128471_("VR_FieldCmd");
        // A field command latched onto a non-soldier recruit is cleared here.
        if (field && VillageNPCGroupManager.isNonSoldierRecruit(e)) {
            data.m_128473_("VR_FieldCmd");
            field = false;
        }
        return data.m_128471_("VR_VillageLeader") || field;
    }

    /**
     * Broadcasts a leader-state change to every player tracking the recruit.
     * Server side only; a promotion is not sent while the banner is disabled.
     *
     * @param recruit   the recruit whose state changed
     * @param isLeader  {@code true} on promotion, {@code false} on demotion
     */
    public static void onLeaderStateChanged(AbstractRecruitEntity recruit, boolean isLeader) {
        if (recruit == null) return;
        if (recruit.m_9236_().m_5776_()) return;
        // Demotions pass this gate even with the banner disabled, so clients can still drop a
        // banner they were told about earlier.
        if (isLeader && !VRConfig.COMMON.LEADER_BANNER_ENABLED.get()) return;
        // A demoted recruit still under a field command keeps its banner, so no hide is sent.
        if (!isLeader && VRConfig.COMMON.LEADER_BANNER_ENABLED.get()
                && recruit.getPersistentData().m_128471_("VR_FieldCmd")
                && !VillageNPCGroupManager.isNonSoldierRecruit(recruit)) return;
        VRNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> recruit),
                new S2CLeaderBanner(recruit.m_19879_(), isLeader));
    }
}
