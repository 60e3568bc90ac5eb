/*
 * Carries a contract-board action from client to server and answers with the board. The handler
 * loads ContractData first and acts only when a contract id came with the message. Accept moves
 * the contract from the village board to the player's ACTIVE list and sets its expiry; abandon
 * takes it off that list and may cost standing. Every handled message, including unknown actions
 * or none, ends with S2CContractData for the given centre.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.Contract;
import com.example.villagerecruits.contracts.ContractData;
import com.example.villagerecruits.contracts.FactionReputation;
import com.example.villagerecruits.contracts.RepReason;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Contract board → "view" asks for a village's board, "accept" takes a contract off it (up to
 * maxActivePerPlayer held; it then runs contractDurationTicks), "abandon" drops one the player
 * holds, for abandonRepPenalty standing unless it is met; the board is sent back.
 */
public class C2SContractAction {
    private final String action;
    private final long centerKey;
    private final UUID contract;

    public C2SContractAction(String action, long centerKey, UUID contract) {
        // A null action becomes an empty string, so it can always be written and simply matches no
        // action.
        this.action = action == null ? "" : action;
        this.centerKey = centerKey;
        this.contract = contract;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(action);
        buf.writeLong(centerKey);
        // A presence flag precedes the UUID, so a message without a contract, such as a view
        // request, round-trips as null.
        buf.writeBoolean(contract != null);
        if (contract != null) buf.m_130077_(contract);
    }

    public static C2SContractAction decode(FriendlyByteBuf buf) {
        // Fields are read into locals in the order encode wrote them: action, centre key, flag,
        // then UUID.
        String action = buf.m_130277_();
        long centerKey = buf.readLong();
        return new C2SContractAction(action, centerKey, buf.readBoolean() ? buf.m_130259_() : null);
    }

    /**
     * Returns the first entry whose id equals the requested one, or null.
     */
    private static Contract find(List<Contract> list, UUID id) {
        for (Contract c : list) if (c.id.equals(id)) return c;
        return null;
    }

    public static void handle(C2SContractAction msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();
            ContractData.ensureLoaded(level);
            if (msg.contract != null) {
                if ("accept".equals(msg.action)) {
                    List<Contract> board = ContractData.board(msg.centerKey);
                    Contract c = find(board, msg.contract);
                    // A player with no ACTIVE entry counts as carrying 0.
                    int carried = ContractData.ACTIVE.getOrDefault(sp.m_20148_(), List.of()).size();
                    // Taking is refused silently when the id is not on this board or the player is
                    // at the cap: with a cap of 3 and 3 held, nothing moves, but the board is
                    // still sent.
                    if (c != null && carried < VRConfig.COMMON.CONTRACT_MAX_ACTIVE.get()) {
                        // The contract leaves the board before its expiry is set; taken at game
                        // time 1000 with a 24000-tick duration, it expires at 25000.
                        board.remove(c);
                        // Once taken, the job runs for contractDurationTicks from now.
                        c.expiresAt = level.m_46467_() + VRConfig.COMMON.CONTRACT_DURATION_TICKS.get();
                        ContractData.ACTIVE.computeIfAbsent(sp.m_20148_(), k -> new ArrayList<>()).add(c);
                        ContractData.markDirty(level);
                    }
                } else if ("abandon".equals(msg.action)) {
                    List<Contract> held = ContractData.ACTIVE.get(sp.m_20148_());
                    Contract c = held == null ? null : find(held, msg.contract);
                    if (c != null) {
                        held.remove(c);
                        // The penalty is negated before FactionReputation.add, so a configured 10
                        // lowers standing with the issuing faction by 10; a complete contract is
                        // dropped with no penalty.
                        if (!c.isComplete()) FactionReputation.add(level, sp.m_20148_(), c.factionId,
                                -VRConfig.COMMON.CONTRACT_ABANDON_REP_PENALTY.get(), RepReason.CONTRACT_ABANDONED);
                        ContractData.markDirty(level);
                    }
                }
            }
            S2CContractData.send(sp, msg.centerKey);
        });
        ctx.setPacketHandled(true);
    }
}
