/*
 * Carries a leader's map order that sends a field army, identified by its home village, to a
 * chosen village, and on the server turns it into either an attack or a reinforcement. The handler
 * runs on the server work queue, checks that the sender is a team leader with a faction id, and
 * finds the army and the target village's owning faction. It then picks the order from diplomacy:
 * war gives an attack, self or ally gives reinforcement, and any other relation is refused. A
 * non-leader or factionless sender is dropped without a reply; every other outcome ends as chat
 * feedback.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.data.FieldArmyData;
import com.example.villagerecruits.diplomacy.Allies;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.FieldArmyManager;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Army-specific reorder from the map: one command path for target-village Attack/Reinforce. */
public final class C2SCommandArmyDestination {
    /**
     * The origin is the army's home village centre and selects which army moves; the destination
     * is the target village centre.
     */
    private final BlockPos origin;
    private final BlockPos destination;

    public C2SCommandArmyDestination(BlockPos origin, BlockPos destination) {
        this.origin = origin;
        this.destination = destination;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(origin); buf.m_130064_(destination);
    }

    public static C2SCommandArmyDestination decode(FriendlyByteBuf buf) {
        // Reads the origin before the destination, matching encode; reading them in the other
        // order would swap the army's home and its target.
        return new C2SCommandArmyDestination(buf.m_130135_(), buf.m_130135_());
    }

    public static void handle(C2SCommandArmyDestination msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work runs later on the server thread, while setPacketHandled below runs at once.
        context.enqueueWork(() -> {
            // CHECKSTYLE:OFF
            ServerPlayer player = context.getSender(); // CHECKSTYLE:ON
            if (player == null || !VRQueries.isTeamLeader(player)) return;
            ServerLevel level = player.m_20194_().m_129783_();
            String factionId = VRQueries.viewerId(player);
            if (factionId == null) return;

            FieldArmyData.Army army = FieldArmyManager.armyForVillage(level, factionId, msg.origin);
            if (army == null) { feedback(player, "That field army no longer exists."); return; }
            String targetFaction = VRQueries.factionIdAtCenter(level, msg.destination);
            if (targetFaction == null) { feedback(player, "That village no longer exists."); return; }

            FieldArmyManager.Result result;
            // War is tested first, and self-or-ally is tested only when the factions are not at
            // war.
            if (FactionTargeting.atWar(factionId, targetFaction)) {
                VillageFaction faction = VillageFactionManager.getFaction(factionId);
                // The attack sends the whole party, with the army's current party size as the
                // troop count.
                result = FieldArmyManager.orderAttack(level, faction, msg.origin,
                        targetFaction, msg.destination, army.party.size());
            } else if (Allies.isSelfOrAlly(factionId, targetFaction)) {
                result = FieldArmyManager.orderReinforce(level, army,
                        targetFaction, msg.destination);
            } else {
                // The refusal is built here without any manager call, so the army's state is not
                // changed.
                result = new FieldArmyManager.Result(false,
                        "That village is neutral: declare war or form an alliance first.", army.party.size(), 0);
            }
            feedback(player, result.message());
        });
        context.setPacketHandled(true);
    }

    private static void feedback(ServerPlayer player, String text) {
        player.m_213846_(Component.m_237113_("[Army] " + text));
    }
}
