package com.example.villagerecruits.util;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerPlayer;

/** Orders given to an escort once it has arrived with its player. */
public final class EscortOrders {
    private EscortOrders() {
    }

    /**
     * A recruit teleported along with its owner drops any hold/move position it had at the old
     * place and follows the owner (follow state 1), unless teleportEscortFollows is off.
     */
    public static void followAfterTeleport(ServerPlayer player, AbstractRecruitEntity recruit) {
        if (player == null || recruit == null || !recruit.m_6084_()) return;
        if (!VRConfig.COMMON.TELEPORT_ESCORT_FOLLOWS.get()) return;
        if (!player.m_20148_().equals(recruit.getOwnerUUID())) return;
        recruit.setShouldMovePos(false);
        recruit.setShouldHoldPos(false);
        recruit.clearHoldPos();
        recruit.setFollowState(1);
    }
}
