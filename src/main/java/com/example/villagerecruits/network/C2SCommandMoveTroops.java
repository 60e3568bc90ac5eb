/*
 * Carries a map order to move garrison troops between two of the player's villages. Both centres
 * and the amount are written and read in that order. On the server thread, the handler checks
 * leadership, faction and ownership of both centres before calling TroopMovementManager.moveTroops
 * and reporting the result.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.npcgroups.TroopMovementManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Map → moves garrison troops from one of the player's villages to another of them. */
public class C2SCommandMoveTroops {
    private final BlockPos fromCenter;
    private final BlockPos toCenter;
    /** Requested number of troops; negative values are treated as 0 when handled. */
    private final int      amount;

    public C2SCommandMoveTroops(BlockPos fromCenter, BlockPos toCenter, int amount) {
        this.fromCenter = fromCenter;
        this.toCenter   = toCenter;
        this.amount     = amount;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(fromCenter); buf.m_130064_(toCenter); buf.m_130130_(amount);
    }

    /**
     * fromCenter is read before toCenter, matching encode; swapping the two reads would send
     * troops the other way.
     */
    public static C2SCommandMoveTroops decode(FriendlyByteBuf buf) {
        return new C2SCommandMoveTroops(buf.m_130135_(), buf.m_130135_(), buf.m_130242_());
    }

    public static void handle(C2SCommandMoveTroops msg, java.util.function.Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();
            // Only the faction leader may move troops.
            if (!VRQueries.isTeamLeader(sp)) { feedback(sp, "Only the faction leader can move troops."); return; }
            String factionId = VRQueries.viewerId(sp);
            if (factionId == null) { feedback(sp, "You are not in a faction."); return; }
            // Both ends must be the faction's own villages.
            if (!VRQueries.isOwnCenter(level, factionId, msg.fromCenter)
                    || !VRQueries.isOwnCenter(level, factionId, msg.toCenter)) {
                feedback(sp, "Troops can only move between your own villages."); return;
            }
            // The configured minimum garrison is passed with the clamped amount, and the returned
            // count, not the requested amount, decides the reply.
            int moved = TroopMovementManager.moveTroops(level, factionId, msg.fromCenter, msg.toCenter,
                    Math.max(0, msg.amount), VRConfig.COMMON.TROOP_MOVE_MIN_GARRISON.get());
            // A result of 0 or less gets the refusal line; a request for 5 that returns 3 reports
            // "3 troop(s) are moving out."
            feedback(sp, moved > 0 ? moved + " troop(s) are moving out." : "No troops could be moved.");
        });
        // The packet is marked handled immediately, while the move itself runs in the queued work.
        ctx.setPacketHandled(true);
    }

    private static void feedback(ServerPlayer sp, String text) {
        sp.m_213846_(Component.m_237113_("[Village Recruits] " + text));
    }
}
