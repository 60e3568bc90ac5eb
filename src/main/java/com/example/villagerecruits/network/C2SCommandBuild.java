/*
 * Carries a map order to found a village from client to server. The clicked spot and settler count
 * are written and read back in the same order. On the server thread, a faction leader's order goes
 * to VillageExpansionManager.expandToSpot under the faction lock.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.expansion.VillageExpansionManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Map → sends settlers to found a new village at the clicked spot.
 *  Success and refusal both come back to the player as chat feedback. */
public class C2SCommandBuild {
    private final BlockPos spot;
    /** Requested number of settlers; 0 or less uses the configured minimum. */
    private final int      amount;

    public C2SCommandBuild(BlockPos spot, int amount) {
        this.spot   = spot;
        this.amount = amount;
    }

    public void encode(FriendlyByteBuf buf) { buf.m_130064_(spot); buf.m_130130_(amount); }

    public static C2SCommandBuild decode(FriendlyByteBuf buf) {
        return new C2SCommandBuild(buf.m_130135_(), buf.m_130242_());
    }

    /**
     * Checks run in order: a non-leader is refused before the faction lookup, so a factionless
     * non-leader hears the leader message.
     */
    public static void handle(C2SCommandBuild msg, java.util.function.Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();
            // Only the faction leader may found a village.
            if (!VRQueries.isTeamLeader(sp)) { feedback(sp, "Only the faction leader can order a new village."); return; }
            String factionId = VRQueries.viewerId(sp);
            if (factionId == null) { feedback(sp, "You are not in a faction."); return; }
            // getOrCreate and the expansion both run inside FACTION_LOCK, so other code holding
            // that lock cannot change the faction between them.
            synchronized (VillageFactionManager.FACTION_LOCK) {
                VillageFaction faction = VillageFactionManager.getOrCreate(factionId);
                // Negative amounts are clamped to 0 here. Refusals reach the player through the
                // callback, and the success line is sent only when expandToSpot returns true.
                if (VillageExpansionManager.expandToSpot(level, faction, msg.spot, Math.max(0, msg.amount),
                        text -> feedback(sp, text))) {
                    feedback(sp, "Settlers are on their way to the new village site.");
                }
            }
        });
        // The packet is marked handled at once; the queued work runs later on the server thread.
        ctx.setPacketHandled(true);
    }

    private static void feedback(ServerPlayer sp, String text) {
        sp.m_213846_(Component.m_237113_("[Village Recruits] " + text));
    }
}
