/*
 * Lets a team leader take emeralds out of the faction's merchant treasury into his inventory. The
 * packet carries only the requested amount. handle runs on the server thread and checks that the
 * sender is a leader with a faction. It then withdraws through VillageMerchantManager and gives
 * the player only what was actually taken, then resends the merchant data.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Merchant screen → the leader takes emeralds out of the merchants' treasury into their inventory. */
public class C2SMerchantWithdraw {
    private final int amount;

    public C2SMerchantWithdraw(int amount) {
        this.amount = amount;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(amount);
    }

    public static C2SMerchantWithdraw decode(FriendlyByteBuf buf) {
        return new C2SMerchantWithdraw(buf.readInt());
    }

    public static void handle(C2SMerchantWithdraw msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();
            if (!VRQueries.isTeamLeader(sp)) return;
            VillageFaction faction = VillageFactionManager.getFactionForPlayer(sp);
            if (faction == null) return;
            // The request is clamped to at least 0, and withdrawLoadedEmeralds returns how many it
            // really took, which can be fewer than asked.
            int taken = VillageMerchantManager.withdrawLoadedEmeralds(level, faction, Math.max(0, msg.amount));
            if (taken > 0) {
                // Emeralds are built as a single stack. If the inventory does not accept it, the
                // stack goes to the player's fallback call.
                ItemStack stack = new ItemStack(Items.f_42616_, taken);
                if (!sp.m_150109_().m_36054_(stack)) sp.m_36176_(stack, false);
            }
            // The data is resent even when nothing was taken, so the screen shows the current
            // treasury.
            S2CMerchantData.send(sp, level, faction);
        });
        ctx.setPacketHandled(true);
    }
}
