/*
 * Replies to a client request for one recruit's food state with an S2CRecruitFood packet holding
 * the recruit's saturation, its no-retreat flag and whether it is retreating. The recruit is
 * looked up by entity id in the sender's level, and only recruits within 64 blocks get an answer.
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
 * The commander asking for a recruit's food level. Only answers for recruits
 * within range.
 */
public class C2SRequestRecruitFood {

    /**
     * Squared, so it can be compared with a squared distance without taking a square root: 64 × 64
     * = 4096.
     */
    private static final double MAX_DISTANCE_SQR = 64.0 * 64.0;

    private final int entityId;

    public C2SRequestRecruitFood(int entityId) {
        this.entityId = entityId;
    }

    public void encode(FriendlyByteBuf buf) { buf.m_130130_(entityId); }

    public static C2SRequestRecruitFood decode(FriendlyByteBuf buf) {
        return new C2SRequestRecruitFood(buf.m_130242_());
    }

    public static void handle(C2SRequestRecruitFood msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            Entity entity =
                    sender.m_9236_().m_6815_(msg.entityId);
            // Ids that resolve to nothing, or to an entity that is not an AbstractRecruitEntity,
            // get no reply.
            if (!(entity instanceof AbstractRecruitEntity recruit)) return;
            // For example, a recruit 70 blocks away has a squared distance of 4900, which is above
            // 4096, so no reply is sent. Ownership is not checked, so any recruit in range is
            // answered.
            if (recruit.m_20280_(sender) > MAX_DISTANCE_SQR) return;

            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender),
                    new S2CRecruitFood(msg.entityId, RecruitFoodData.saturation(recruit),
                            FoodRetreat.isNoRetreat(recruit), FoodRetreat.isRetreating(recruit)));
        });
        ctx.get().setPacketHandled(true);
    }
}
