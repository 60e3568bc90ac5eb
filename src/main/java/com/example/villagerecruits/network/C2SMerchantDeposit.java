/*
 * Moves emeralds from a team leader's inventory into his faction's merchant treasury. The packet
 * carries only the requested amount. handle runs on the server thread and checks that the sender
 * is a leader with a faction. It then removes up to that many emeralds slot by slot, deposits only
 * what was actually removed, and resends the merchant data so the screen updates.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.entity.player.Inventory;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Merchant screen → the leader puts emeralds from their inventory into the merchants' treasury. */
public class C2SMerchantDeposit {
    private final int amount;

    public C2SMerchantDeposit(int amount) {
        this.amount = amount;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(amount);
    }

    public static C2SMerchantDeposit decode(FriendlyByteBuf buf) {
        return new C2SMerchantDeposit(buf.readInt());
    }

    public static void handle(C2SMerchantDeposit msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();
            if (!VRQueries.isTeamLeader(sp)) return;
            VillageFaction faction = VillageFactionManager.getFactionForPlayer(sp);
            if (faction == null) return;
            // A negative request is clamped to 0, which skips the loop and deposits nothing; paid
            // counts only emeralds actually removed.
            int want = Math.max(0, msg.amount), paid = 0;
            Inventory inv = sp.m_150109_();
            // The loop stops as soon as the request is met. Example: want 40 with stacks of 32 and
            // 16 takes 32, then 8.
            for (int i = 0; i < inv.m_6643_() && paid < want; i++) {
                ItemStack s = inv.m_8020_(i);
                if (!s.m_150930_(Items.f_42616_)) continue;
                int n = Math.min(s.m_41613_(), want - paid);
                s.m_41774_(n);
                paid += n;
            }
            // Depositing paid rather than want means a leader holding fewer emeralds than asked is
            // credited only for what he had.
            if (paid > 0) VillageMerchantManager.depositLoadedEmeralds(level, faction, paid);
            // The data is resent even when nothing was paid, so the screen always reflects the
            // server's state.
            S2CMerchantData.send(sp, level, faction);
        });
        ctx.setPacketHandled(true);
    }
}
