/*
 * Sends the viewer faction's stock of four materials, their cap and per-item equipment counts to
 * the client. The five numbers go first as fixed ints, followed by a count and one id/count pair
 * for each equipment entry. The handler copies every value into VRClientCache and then sets
 * hasMaterials.
 */
package com.example.villagerecruits.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the faction's material stock, its cap and the equipment counts. */
public class S2CMaterialsData {
    /**
     * Plain ints written as four-byte values, so any sign arrives unchanged.
     */
    private final int wood, stone, sand, wool, cap;
    /** item id -> count; negative counts (debt) are sent as they are. */
    private final Map<String, Integer> equipment;

    public S2CMaterialsData(int wood, int stone, int sand, int wool, int cap, Map<String, Integer> equipment) {
        this.wood = wood;
        this.stone = stone;
        this.sand = sand;
        this.wool = wool;
        this.cap = cap;
        this.equipment = equipment;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(wood);
        buf.writeInt(stone);
        buf.writeInt(sand);
        buf.writeInt(wool);
        buf.writeInt(cap);
        // The entry count goes first, and decode reads that many pairs.
        buf.m_130130_(equipment.size());
        for (Map.Entry<String, Integer> e : equipment.entrySet()) {
            buf.m_130070_(e.getKey());
            buf.writeInt(e.getValue());
        }
    }

    public static S2CMaterialsData decode(FriendlyByteBuf buf) {
        int wood = buf.readInt(), stone = buf.readInt(), sand = buf.readInt(), wool = buf.readInt(), cap = buf.readInt();
        // Each pair needs at least one byte, so the count is bounded by the bytes left; a claimed
        // 500 entries with 30 bytes left reads at most 30.
        int n = Math.min(Math.max(0, buf.m_130242_()), buf.readableBytes());
        // The LinkedHashMap keeps the pairs in the order they were sent; a repeated id keeps only
        // its last count.
        Map<String, Integer> equipment = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) equipment.put(buf.m_130277_(), buf.readInt());
        return new S2CMaterialsData(wood, stone, sand, wool, cap, equipment);
    }

    public static void handle(S2CMaterialsData msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            VRClientCache.woodStock = msg.wood;
            VRClientCache.stoneStock = msg.stone;
            VRClientCache.sandStock = msg.sand;
            VRClientCache.woolStock = msg.wool;
            VRClientCache.materialCap = msg.cap;
            VRClientCache.equipmentStock = msg.equipment;
            // Set last, after all the stock fields are stored.
            VRClientCache.hasMaterials = true;
        });
        ctx.setPacketHandled(true);
    }
}
