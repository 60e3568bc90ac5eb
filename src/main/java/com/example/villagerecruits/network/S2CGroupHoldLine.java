/*
 * Sends hold-the-line on/off states, keyed by follower group UUID, from server to client. encode
 * writes a one-byte format marker, a count clamped to 64 and then UUID/flag pairs, and decode
 * reads them in that order. A wrong marker or a read error gives an invalid instance, which handle
 * ignores. A valid message updates the client group states and relabels the hold-line button.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.VRHoldLineButton;
import com.example.villagerecruits.client.food.ClientGroupHoldLine;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S→C: hold-the-line flags per follower group. */
public class S2CGroupHoldLine {
    private static final byte FORMAT = 1;
    private static final int MAX_GROUPS = 64;

    private final Map<UUID, Boolean> states;
    private final boolean valid;

    public S2CGroupHoldLine(Map<UUID, Boolean> states) {
        this(states, true);
    }

    private S2CGroupHoldLine(Map<UUID, Boolean> states, boolean valid) {
        this.states = states;
        this.valid = valid;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(FORMAT);
        // The clamped count and the break below stop at the same point. With 70 groups the count
        // says 64 and exactly 64 pairs follow. A null flag is sent as false.
        buf.m_130130_(count(states.size()));
        int n = 0;
        for (var e : states.entrySet()) {
            if (n++ >= MAX_GROUPS) break;
            buf.m_130077_(e.getKey()); buf.writeBoolean(Boolean.TRUE.equals(e.getValue()));
        }
    }

    public static S2CGroupHoldLine decode(FriendlyByteBuf buf) {
        try {
            if (buf.readByte() != FORMAT) return new S2CGroupHoldLine(Map.of(), false);
            int n = count(buf.m_130242_());
            Map<UUID, Boolean> m = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) m.put(buf.m_130259_(), buf.readBoolean());
            return new S2CGroupHoldLine(m, true);
        } catch (RuntimeException ignored) {
            return new S2CGroupHoldLine(Map.of(), false);
        }
    }

    private static int count(int raw) {
        // The raw count is clamped into 0..64, so a negative count reads as zero entries.
        return Math.max(0, Math.min(MAX_GROUPS, raw));
    }

    /**
     * Only groups named in the message are updated; groups it leaves out keep their earlier client
     * state. The button relabel then runs on the client dist only.
     */
    public static void handle(S2CGroupHoldLine msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (!msg.valid) return;
            for (var e : msg.states.entrySet()) ClientGroupHoldLine.set(e.getKey(), Boolean.TRUE.equals(e.getValue()));
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> VRHoldLineButton::relabel);
        });
        ctx.get().setPacketHandled(true);
    }
}
