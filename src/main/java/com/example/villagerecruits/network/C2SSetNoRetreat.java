/*
 * Lets a commander set or clear the no-retreat flag on one recruit and sends back the updated food
 * state as S2CRecruitFood. The recruit is found by entity id in the sender's level and must be a
 * recruit, be within 64 blocks and be owned by the sender before anything changes.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.food.FoodRetreat;
import com.example.villagerecruits.food.RecruitFoodData;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Commander toggle: pin or release one recruit's No-Retreat bit. Applies to the
 * caller's OWN recruits within range only, so a packet can never flip someone
 * else's recruit.
 */
public class C2SSetNoRetreat {

    /**
     * 64 blocks squared (4096), compared with a squared distance.
     */
    private static final double MAX_DISTANCE_SQR = 64.0 * 64.0;

    private final int entityId;
    private final boolean value;

    public C2SSetNoRetreat(int entityId, boolean value) {
        this.entityId = entityId;
        this.value = value;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.writeBoolean(value);
    }

    public static C2SSetNoRetreat decode(FriendlyByteBuf buf) {
        return new C2SSetNoRetreat(buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(C2SSetNoRetreat msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            Entity entity =
                    sender.m_9236_().m_6815_(msg.entityId);
            if (!(entity instanceof AbstractRecruitEntity recruit)) return;
            // The range is checked before ownership; failing either check drops the packet without
            // a reply.
            if (recruit.m_20280_(sender) > MAX_DISTANCE_SQR) return;
            // The sender's UUID must equal the recruit's owner UUID; a recruit with no owner fails
            // this check as well.
            if (!sender.m_20148_().equals(recruit.getOwnerUUID())) return;

            FoodRetreat.setNoRetreat(recruit, msg.value);
            // The reply reports msg.value as the no-retreat flag rather than reading it back,
            // while saturation and retreating are read fresh from the recruit.
            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender),
                    new S2CRecruitFood(msg.entityId, RecruitFoodData.saturation(recruit),
                            msg.value, FoodRetreat.isRetreating(recruit)));
        });
        ctx.get().setPacketHandled(true);
    }
}
