/*
 * Carries a leader's request to send a scouting party from one of his villages to a target
 * position, and dispatches it on the server. Encode and decode keep the order source, then target.
 * The handler checks that the sender is a team leader with a faction id, then confirms ownership
 * of the source village under the faction lock and passes the order to ScoutOrder. A null reply
 * from ScoutOrder means the party was sent; any other reply is a refusal shown to the player.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.intel.ScoutOrder;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Scout panel → orders one scouting party to reconnoitre a target village.
 *  Success and refusal both come back to the player as chat feedback. */
public class C2SCommandScout {
    private final BlockPos fromCenter;
    /**
     * The target is passed unchanged to the scout order, with no ownership check here.
     */
    private final BlockPos target;

    public C2SCommandScout(BlockPos fromCenter, BlockPos target) {
        this.fromCenter = fromCenter;
        this.target     = target;
    }

    public void encode(FriendlyByteBuf buf) { buf.m_130064_(fromCenter); buf.m_130064_(target); }

    public static C2SCommandScout decode(FriendlyByteBuf buf) {
        return new C2SCommandScout(buf.m_130135_(), buf.m_130135_());
    }

    public static void handle(C2SCommandScout msg, java.util.function.Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            // CHECKSTYLE:OFF
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();

            // Only the faction leader may order a party out.
            if (!VRQueries.isTeamLeader(sp)) {
                feedback(sp, "Only the faction leader can order a scouting party."); return;
            }
            String observerId = VRQueries.viewerId(sp);
            if (observerId == null) { feedback(sp, "You are not in a faction."); return; }

            // Ownership check and dispatch run under the faction lock.
            synchronized (VillageFactionManager.FACTION_LOCK) {
                if (!VRQueries.isOwnCenter(level, observerId, msg.fromCenter)) {
                    feedback(sp, "That village is not yours."); return;
                }
                // Makes sure the observer's faction record exists before the order refers to it.
                VillageFaction observer = VillageFactionManager.getOrCreate(observerId);
                // A non-null string is refusal text shown to the player as it is; null means the
                // party left.
                String refusal = ScoutOrder.order(level, observer, msg.fromCenter, msg.target);
                feedback(sp, refusal != null ? refusal
                        : "Scouting party sent. It will report what it finds.");
            }
        });
        // Marks the packet handled right away, before the queued work has run.
        ctx.setPacketHandled(true);
        // CHECKSTYLE:ON
    }

    private static void feedback(ServerPlayer sp, String text) {
        // Unlike the other command handlers, these messages carry no bracketed prefix.
        sp.m_213846_(Component.m_237113_(text));
    }
}
