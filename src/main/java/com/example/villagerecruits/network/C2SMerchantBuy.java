package com.example.villagerecruits.network;

import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Merchant screen → a member asks to buy units of a resource from the village shop. */
public class C2SMerchantBuy {
    private final String key;
    private final int amount;

    public C2SMerchantBuy(String key, int amount) {
        this.key = key;
        this.amount = amount;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(key);
        buf.writeInt(amount);
    }

    public static C2SMerchantBuy decode(FriendlyByteBuf buf) {
        return new C2SMerchantBuy(buf.m_130277_(), buf.readInt());
    }

    public static void handle(C2SMerchantBuy msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();
            VillageFaction faction = VillageFactionManager.getFactionForPlayer(sp);
            if (faction == null) return;
            // No manager holds purchases or orders yet: the shop is sent back unchanged.
            S2CMerchantData.send(sp, level, faction);
        });
        ctx.setPacketHandled(true);
    }
}
