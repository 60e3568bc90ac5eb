/*
 * Sets the emerald level that one merchant, named by UUID, is topped up to from the treasury. The
 * UUID is written first, then the amount, and decode reads them in that order. handle runs on the
 * server thread and checks that the sender is a team leader with a faction. It also checks that
 * the merchant's village center belongs to that faction, then stores the amount and resends the
 * merchant data.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.UUID;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Merchant screen → the leader sets the emeralds a merchant is topped up to from the treasury (0 = off). */
public class C2SMerchantSetEmeraldFloor {
    private final UUID merchant;
    private final int amount;

    public C2SMerchantSetEmeraldFloor(UUID merchant, int amount) {
        this.merchant = merchant;
        this.amount = amount;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(merchant);
        buf.writeInt(amount);
    }

    public static C2SMerchantSetEmeraldFloor decode(FriendlyByteBuf buf) {
        return new C2SMerchantSetEmeraldFloor(buf.m_130259_(), buf.readInt());
    }

    public static void handle(C2SMerchantSetEmeraldFloor msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();
            if (!VRQueries.isTeamLeader(sp)) return;
            VillageFaction faction = VillageFactionManager.getFactionForPlayer(sp);
            if (faction == null) return;
            // The merchant's center is compared as a long key, the same form
            // VillageFaction.centerKey gives for each of the faction's centers.
            long center = MerchantData.centerOf(msg.merchant);
            // A merchant whose center matches none of the sender's faction centers is ignored
            // without a reply; null centers in the list are skipped.
            if (VillageFactionManager.getAllCentersOfFaction(faction).stream()
                    .noneMatch(c -> c != null && VillageFaction.centerKey(c) == center)) return;
            // The amount is not clamped here, so any value sent reaches setEmeraldFloor.
            MerchantData.setEmeraldFloor(level, msg.merchant, msg.amount);
            S2CMerchantData.send(sp, level, faction);
        });
        ctx.setPacketHandled(true);
    }
}
