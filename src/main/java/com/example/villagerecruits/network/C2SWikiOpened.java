package com.example.villagerecruits.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: the player opened the wiki, so the login reminder stops for good. */
public class C2SWikiOpened {
    /** Persistent player tag the reminder checks. */
    public static final String TAG = "VR_WikiOpened";

    public C2SWikiOpened() {}

    public void encode(FriendlyByteBuf buf) {}

    public static C2SWikiOpened decode(FriendlyByteBuf buf) {
        return new C2SWikiOpened();
    }

    public static void handle(C2SWikiOpened msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp != null) sp.getPersistentData().m_128379_(TAG, true);
        });
        ctx.setPacketHandled(true);
    }
}
