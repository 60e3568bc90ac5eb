package com.example.villagerecruits.network;

import com.example.villagerecruits.food.FoodRetreat;
import com.example.villagerecruits.food.RecruitFoodData;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client -> server: toggle "must not retreat" for the commander's recruits in the given formations.
 * Carries the group UUIDs selected in the formation panel; the server answers with the resulting
 * state per group.
 */
public class C2SGroupHoldLine {
    /** Reach for matching live recruits, in blocks. */
    private static final double REACH = 100.0;
    /** Upper bound on group ids per packet. */
    private static final int MAX_GROUPS = 64;

    private final Set<UUID> groups;
    /** true -> hold the line, false -> release it, null -> report without changing. */
    private final Boolean value;

    public C2SGroupHoldLine(Set<UUID> groups, Boolean value) {
        this.groups = groups;
        this.value = value;
    }

    public void encode(FriendlyByteBuf buf) {
        // Write at most MAX_GROUPS ids, matching the clamp on read.
        buf.m_130130_(count(groups.size()));
        int written = 0;
        for (UUID id : groups) {
            if (written++ >= MAX_GROUPS) break;
            buf.m_130077_(id);
        }
        buf.writeBoolean(value != null);
        buf.writeBoolean(Boolean.TRUE.equals(value));
    }

    public static C2SGroupHoldLine decode(FriendlyByteBuf buf) {
        int n = count(buf.m_130242_());
        Set<UUID> groups = new LinkedHashSet<>();
        for (int i = 0; i < n; i++) groups.add(buf.m_130259_());
        boolean hasValue = buf.readBoolean();
        boolean flag = buf.readBoolean();
        return new C2SGroupHoldLine(groups, hasValue ? flag : null);
    }

    private static int count(int raw) {
        return Math.max(0, Math.min(MAX_GROUPS, raw));
    }

    public static void handle(C2SGroupHoldLine msg,
                              java.util.function.Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // CHECKSTYLE:OFF
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null || msg.groups.isEmpty()) return;

            // The flag lives on the recruit, so write it there; group membership comes from Recruits.
            List<AbstractRecruitEntity> nearby = sender.m_9236_().m_45976_(AbstractRecruitEntity.class,
                    sender.m_20191_().m_82400_(REACH));

            Map<UUID, Boolean> answer = new LinkedHashMap<>();
            for (UUID groupId : msg.groups) {
                boolean found = false;
                boolean allHold = true;
                for (AbstractRecruitEntity recruit : nearby) {
                    if (!recruit.isEffectedByCommand(sender.m_20148_(), groupId)) continue;
                    // Only recruits subject to food rules are affected.
                    if (!RecruitFoodData.applies(recruit)) continue;
                    found = true;
                    if (msg.value != null) {
                        FoodRetreat.setNoRetreat(recruit, msg.value);
                        allHold = msg.value;
                    } else if (!FoodRetreat.isNoRetreat(recruit)) {
                        allHold = false;
                    }
                }
                answer.put(groupId, found && allHold);
            }

            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender),
                    new S2CGroupHoldLine(answer));
            // CHECKSTYLE:ON
        });
        ctx.get().setPacketHandled(true);
    }
}
