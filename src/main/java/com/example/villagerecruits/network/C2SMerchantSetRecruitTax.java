/*
 * Lets a team leader set the tax for one recruit option, identified by its id string. The option
 * id is written before the tax, and decode reads them in that order. handle runs on the server
 * thread. It returns silently unless the sender is a leader with a faction, then records the tax
 * under the faction's id through MerchantData.setRecruitTax and resends the merchant data.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Merchant screen → the leader sets the tax a non-leader pays the village on hiring a recruit option. */
public class C2SMerchantSetRecruitTax {
    private final String optionId;
    private final int tax;

    public C2SMerchantSetRecruitTax(String optionId, int tax) {
        this.optionId = optionId;
        this.tax = tax;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(optionId);
        buf.writeInt(tax);
    }

    public static C2SMerchantSetRecruitTax decode(FriendlyByteBuf buf) {
        return new C2SMerchantSetRecruitTax(buf.m_130277_(), buf.readInt());
    }

    public static void handle(C2SMerchantSetRecruitTax msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();
            if (!VRQueries.isTeamLeader(sp)) return;
            VillageFaction faction = VillageFactionManager.getFactionForPlayer(sp);
            if (faction == null) return;
            // The tax is passed exactly as received, with no range check here, so zero or negative
            // values reach MerchantData unchanged.
            MerchantData.setRecruitTax(level, faction.id, msg.optionId, msg.tax);
            S2CMerchantData.send(sp, level, faction);
        });
        ctx.setPacketHandled(true);
    }
}
