/*
 * Sends three faction totals to the client, where handle copies them into VRClientCache and sets
 * hasOverview so readers can tell received values from untouched defaults.
 */
package com.example.villagerecruits.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: how many villages the viewer's faction holds and its economy / expansion points. */
public class S2COverviewData {
    private final int villageCount;
    private final int economyPoints;
    private final int expansionPoints;

    public S2COverviewData(int villageCount, int economyPoints, int expansionPoints) {
        this.villageCount = villageCount;
        this.economyPoints = economyPoints;
        this.expansionPoints = expansionPoints;
    }

    public void encode(FriendlyByteBuf buf) {
        // The write order must match decode's constructor argument order: villageCount, then
        // economyPoints, then expansionPoints.
        buf.m_130130_(villageCount);
        buf.m_130130_(economyPoints);
        buf.m_130130_(expansionPoints);
    }

    public static S2COverviewData decode(FriendlyByteBuf buf) {
        return new S2COverviewData(buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(S2COverviewData msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            VRClientCache.villageCount = msg.villageCount;
            VRClientCache.economyPoints = msg.economyPoints;
            VRClientCache.expansionPoints = msg.expansionPoints;
            // The flag is set in the same queued task as the three values, after them.
            VRClientCache.hasOverview = true;
        });
        ctx.setPacketHandled(true);
    }
}
