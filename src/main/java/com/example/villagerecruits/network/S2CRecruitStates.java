/*
 * Carries a map of recruit id to state byte from server to client. encode writes a format byte, a
 * clamped count and at most MAX_ENTRIES id/byte pairs. decode turns a wrong format byte or any
 * RuntimeException while reading into an instance with valid false. handle drops such an instance
 * on the client thread instead of passing it to ClientRecruitStates.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.food.ClientRecruitStates;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Versioned, bounded map of recruit id to state byte; invalid packets are ignored on the client. */
public class S2CRecruitStates {
    private static final byte FORMAT = 1;
    public static final int MAX_ENTRIES = 256;
    private final Map<Integer, Byte> states;
    private final boolean valid;
    public S2CRecruitStates(Map<Integer, Byte> states) { this(states, true); }
    private S2CRecruitStates(Map<Integer, Byte> states, boolean valid) { this.states = states; this.valid = valid; }
    /**
     * The count header and the loop share the same cap, so header and body agree for oversized
     * maps. For example, 300 entries write a count of 256 and only the first 256 in iteration
     * order.
     */
    public void encode(FriendlyByteBuf buf) { buf.writeByte(FORMAT); buf.m_130130_(count(states.size())); int n = 0; for (Map.Entry<Integer, Byte> e : states.entrySet()) { if (n++ >= MAX_ENTRIES) break; buf.m_130130_(e.getKey()); buf.writeByte(e.getValue()); } }
    public static S2CRecruitStates decode(FriendlyByteBuf buf) { try { if (buf.readByte() != FORMAT) return new S2CRecruitStates(Map.of(), false); int n = count(buf.m_130242_()); Map<Integer, Byte> states = new LinkedHashMap<>(); for (int i = 0; i < n; i++) states.put(buf.m_130242_(), buf.readByte()); return new S2CRecruitStates(states, true); } catch (RuntimeException e) { return new S2CRecruitStates(Map.of(), false); } }
    /**
     * Clamps into 0..256; for example, -5 gives 0 and 1000 gives 256.
     */
    private static int count(int raw) { return Math.max(0, Math.min(MAX_ENTRIES, raw)); }
    public void handle(Supplier<NetworkEvent.Context> ctx) { ctx.get().enqueueWork(() -> { if (!valid) return; ClientRecruitStates.accept(states); }); ctx.get().setPacketHandled(true); }
}
