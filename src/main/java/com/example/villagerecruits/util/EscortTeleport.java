/*
 * Teleports a player together with their nearby recruits as one all-or-nothing move. It gathers
 * the player's own recruits from a box around the player and asks SafeArrival for the player's
 * landing. It then gives each recruit a slot from VRSpawn.partySpot around that landing, falling
 * back to the landing itself. Only when every spot is settled does it move anyone through
 * VRTeleport, then it tells each recruit through EscortOrders to follow again.
 */
package com.example.villagerecruits.util;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class EscortTeleport {
    private EscortTeleport() {
    }

    /**
     * Move a player and their living recruits within range. Nobody moves unless the player
     * and every recruit have a safe landing; returns the escort size, or -1 on failure.
     */
    public static int teleportWithEscort(ServerLevel level, ServerPlayer player, BlockPos destination,
                                         int escortRange, double partyStep) {
        if (level == null || player == null || destination == null) return -1;

        UUID owner = player.m_20148_();
        // Only living recruits whose owner UUID equals the player's are kept; a recruit with a
        // null owner fails the equals check and stays behind.
        List<AbstractRecruitEntity> escort = level.m_6443_(
                AbstractRecruitEntity.class,
                player.m_20191_().m_82400_(escortRange),
                recruit -> recruit.m_6084_() && owner.equals(recruit.getOwnerUUID())
        );

        BlockPos playerSpot = SafeArrival.find(level, player, destination);
        // The LinkedHashMap keeps recruits in search order, so they are teleported in that same
        // order.
        Map<AbstractRecruitEntity, BlockPos> recruitSpots = new LinkedHashMap<>();
        if (playerSpot != null) {
            // The index starts at 1 and rises per recruit, so each recruit asks partySpot for a
            // different slot around the landing.
            int index = 1;
            for (AbstractRecruitEntity recruit : escort) {
                BlockPos party = VRSpawn.partySpot(level, playerSpot, index++, partyStep);
                BlockPos safe = null;
                if (SafeArrival.isSafe(level, recruit, party)) safe = party;
                else if (SafeArrival.isSafe(level, recruit, playerSpot)) safe = playerSpot;
                if (safe == null) {
                    // Clearing playerSpot sends control into the failure branch below, so one
                    // recruit without a landing cancels the move for everyone, the player
                    // included.
                    playerSpot = null;
                    break;
                }
                recruitSpots.put(recruit, safe);
            }
        }

        if (playerSpot == null) {
            player.m_213846_(Component.m_237113_(
                            "No safe landing is available near this battle. "
                                    + "You and your recruits have not moved. Try again shortly.")
                    .m_130940_(ChatFormatting.RED));
            return -1;
        }

        // Adding 0.5 centres the player on the block; y is the block's floor.
        VRTeleport.teleportPlayer(level, player,
                playerSpot.m_123341_() + 0.5, playerSpot.m_123342_(), playerSpot.m_123343_() + 0.5);
        for (Map.Entry<AbstractRecruitEntity, BlockPos> entry : recruitSpots.entrySet()) {
            AbstractRecruitEntity recruit = entry.getKey();
            BlockPos spot = entry.getValue();
            VRTeleport.hardTeleport(level, recruit,
                    spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
            EscortOrders.followAfterTeleport(player, recruit);
        }
        // Every recruit found got a spot, so this is also the number moved; 0 means the player
        // travelled alone.
        return escort.size();
    }
}
