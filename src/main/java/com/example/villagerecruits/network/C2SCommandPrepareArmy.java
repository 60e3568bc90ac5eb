/*
 * Asks the server to prepare a field army at one of the sender's villages, or to prepare the army
 * already stationed there again, with a troop count of at least one. The constructor normalises
 * its inputs, so encode and the handler always see non-null positions and a positive amount. The
 * handler checks the level type, leadership, ownership and faction data, then looks up an existing
 * army for the village. A new army needs a second village, owned by some faction and different
 * from its home, to define its road position. An existing army is prepared against its own centre
 * with an empty faction id.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.data.FieldArmyData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.FieldArmyManager;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

public final class C2SCommandPrepareArmy {
    private final BlockPos center;
    private final BlockPos selectedVillage;
    private final int amount;
    public C2SCommandPrepareArmy(BlockPos center, BlockPos selectedVillage, int amount) {
        // A null position is replaced by a fixed BlockPos constant, so encode never writes null.
        this.center = center == null ? BlockPos.f_121853_ : center;
        this.selectedVillage = selectedVillage == null ? BlockPos.f_121853_ : selectedVillage;
        // The amount is clamped here, so a decoded 0 or -5 reaches the handler as 1.
        this.amount = Math.max(1, amount);
    }
    public void encode(FriendlyByteBuf buf) { buf.m_130064_(center); buf.m_130064_(selectedVillage); buf.m_130130_(amount); }
    public static C2SCommandPrepareArmy decode(FriendlyByteBuf buf) { return new C2SCommandPrepareArmy(buf.m_130135_(), buf.m_130135_(), buf.m_130242_()); }
    public static void handle(C2SCommandPrepareArmy msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            // CHECKSTYLE:OFF
            ServerPlayer player = ctx.getSender(); if (player == null) return;
            // The handler only acts when the sender's own level is a ServerLevel.
            Level playerLevel = player.m_9236_(); if (!(playerLevel instanceof ServerLevel level)) return;
            if (!VRQueries.isTeamLeader(player)) { feedback(player, "Only the faction leader can prepare armies."); return; }
            String factionId = VRQueries.viewerId(player);
            if (factionId == null || !VRQueries.isOwnCenter(level, factionId, msg.center)) {
                feedback(player, "That village is not yours."); return;
            }
            VillageFaction faction = VillageFactionManager.getFaction(factionId);
            if (faction == null) { feedback(player, "Your faction data is not available yet."); return; }
            FieldArmyData.Army existing = FieldArmyManager.armyForVillage(level, factionId, msg.center);
            // With an existing army the selected village is ignored and an empty string is used
            // instead, so the null test below only rejects new armies.
            String selectedFaction = existing == null
                    ? VRQueries.factionIdAtCenter(level, msg.selectedVillage) : "";
            // For example, a new army whose selected village equals its home centre is refused,
            // and so is one whose selection has no owning faction (null).
            if (existing == null
                    && (selectedFaction == null || msg.selectedVillage.equals(msg.center))) {
                feedback(player, "Choose another village to define the army's road position.");
                return;
            }
            // With an existing army, the home centre and an empty faction id take the place of the
            // selected village and its faction.
            FieldArmyManager.Result result = FieldArmyManager.prepare(level, faction, msg.center,
                    existing == null ? msg.selectedVillage : msg.center,
                    existing == null ? selectedFaction : "", msg.amount);
            feedback(player, result.message());
        }); // CHECKSTYLE:ON
        ctx.setPacketHandled(true);
    }
    private static void feedback(ServerPlayer player, String text) {
        player.m_213846_(Component.m_237113_("[Army] " + text));
    }
}
