/*
 * Cancels a recruit's entry into a server level when the raid manager uses that recruit to pay one
 * queued defender loss, so casualties rolled in the abstract remove a matching recruit as it
 * appears, at highest priority.
 */
package com.example.villagerecruits.claim;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class PlayerClaimRaidEvents {

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (PlayerClaimRaidManager.applyPendingDefenderLoss(level, recruit))
            event.setCanceled(true);
    }
}
