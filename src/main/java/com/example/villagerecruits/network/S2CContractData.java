/*
 * Sends a player one village's contract board together with the contracts that player has already
 * taken. On the server, send makes sure ContractData is loaded, turns both contract lists into
 * flat Row records carrying the faction's display name, and leaves out hunt contracts that target
 * the viewer. Each list is written as a count followed by rows whose fields keep a fixed order,
 * and it is capped at 256 rows both when written and when read. On the client the message becomes
 * latest and is passed to ContractBoardScreen.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.contracts.ContractBoardScreen;
import com.example.villagerecruits.contracts.Contract;
import com.example.villagerecruits.contracts.ContractData;
import com.example.villagerecruits.contracts.ContractType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Server → client: a village's contract board (no hunt for the player himself) and the contracts the player has taken. */
public class S2CContractData {
    /**
     * Caps the rows per list; write and read share it so the count always matches the rows
     * present.
     */
    private static final int MAX_ROWS = 256;

    /**
     * type is the ContractType name or empty, and faction is the display name already resolved on
     * the server.
     */
    public record Row(UUID id, String type, String faction, int progress, int required, int rewardEmeralds, long expiresAt) {}

    /**
     * The key of the village whose board this is, passed to the client unchanged.
     */
    public final long centerKey;
    public final List<Row> board;
    public final List<Row> active;

    /** The last board the client received; null until one arrives. */
    public static volatile S2CContractData latest = null;

    public S2CContractData(long centerKey, List<Row> board, List<Row> active) {
        this.centerKey = centerKey;
        this.board = board;
        this.active = active;
    }

    private static List<Row> rows(ServerLevel level, List<Contract> contracts) {
        List<Row> out = new ArrayList<>();
        for (Contract c : contracts) {
            // A contract with no type gets an empty string, because the wire string cannot be
            // null.
            out.add(new Row(c.id, c.type == null ? "" : c.type.name(), Contract.factionDisplay(level, c.factionId),
                    c.progress, c.required, c.rewardEmeralds, c.expiresAt));
        }
        return out;
    }

    public static void send(ServerPlayer sp, long centerKey) {
        ServerLevel level = sp.m_20194_().m_129783_();
        // This must run before ACTIVE and board are read, or they may not yet hold this level's
        // contracts.
        ContractData.ensureLoaded(level);
        // A player who has taken no contracts gets an empty active list.
        List<Contract> active = ContractData.ACTIVE.getOrDefault(sp.m_20148_(), List.of());
        VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new S2CContractData(centerKey, rows(level, ContractData.board(centerKey).stream()
                        .filter(c -> c.type != ContractType.HUNT || !sp.m_20148_().equals(c.targetPlayer)).toList()),
                        rows(level, active)));
    }

    private static void write(FriendlyByteBuf buf, List<Row> rows) {
        // The count is capped here so it matches the rows the loop below actually writes.
        buf.m_130130_(Math.min(rows.size(), MAX_ROWS));
        int written = 0;
        for (Row r : rows) {
            // Post-increment means rows 0..255 are written and the 257th pass breaks; with 300
            // rows the count says 256 and exactly 256 rows follow.
            if (written++ >= MAX_ROWS) break;
            buf.m_130077_(r.id());
            buf.m_130070_(r.type());
            buf.m_130070_(r.faction());
            buf.writeInt(r.progress());
            buf.writeInt(r.required());
            buf.writeInt(r.rewardEmeralds());
            buf.writeLong(r.expiresAt());
        }
    }

    private static List<Row> read(FriendlyByteBuf buf) {
        // The count is clamped to 0..256 so a bad value cannot size a huge list.
        int n = Math.min(MAX_ROWS, Math.max(0, buf.m_130242_()));
        List<Row> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Fields are read in the order write puts them, relying on Java's left-to-right
            // evaluation of the arguments.
            rows.add(new Row(buf.m_130259_(), buf.m_130277_(), buf.m_130277_(), buf.readInt(), buf.readInt(),
                    buf.readInt(), buf.readLong()));
        }
        return rows;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeLong(centerKey);
        write(buf, board);
        write(buf, active);
    }

    public static S2CContractData decode(FriendlyByteBuf buf) {
        long centerKey = buf.readLong();
        // board is read into a local first because the two lists sit back to back in that order.
        List<Row> board = read(buf);
        return new S2CContractData(centerKey, board, read(buf));
    }

    public static void handle(S2CContractData msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            latest = msg;
            // latest is set on any side, but the screen is updated only on the client.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ContractBoardScreen.accept(msg));
        });
        ctx.setPacketHandled(true);
    }
}
