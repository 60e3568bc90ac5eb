package com.example.villagerecruits.network;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.FieldArmyData;
import com.example.villagerecruits.diplomacy.Allies;
import com.example.villagerecruits.npcgroups.FieldArmyManager;
import com.example.villagerecruits.util.EscortOrders;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Web-map village context → teleports the requester to a village centre: the centre must be his
 *  own village or an allied one, and he must belong to a faction. If his own village's field army
 *  is on the march, he joins the army instead. His own living recruits within the configured
 *  recruit radius come along. Success and refusal both come back as chat feedback. */
public class C2SCommandTeleport {
    /** Recruits scatter a few blocks around the target. */
    private static final double ESCORT_SPREAD = 4.0D;
    private final BlockPos center;

    public C2SCommandTeleport(BlockPos center) { this.center = center; }

    public void encode(FriendlyByteBuf buf) { buf.m_130064_(center); }

    public static C2SCommandTeleport decode(FriendlyByteBuf buf) {
        return new C2SCommandTeleport(buf.m_130135_());
    }

    public static void handle(C2SCommandTeleport msg, java.util.function.Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            if (!VRConfig.COMMON.CLAIM_TELEPORT_ENABLED.get()) {
                feedback(sp, "Claim teleport is disabled."); return;
            }
            ServerLevel level = sp.m_20194_().m_129783_(); // CHECKSTYLE:OFF
            String viewerId = VRQueries.viewerId(sp);
            if (viewerId == null) { feedback(sp, "You are not in a faction."); return; }
            boolean ownCenter = VRQueries.isOwnCenter(level, viewerId, msg.center);
            if (!ownCenter) {
                String owner = VRQueries.factionIdAtCenter(level, msg.center);
                if (owner == null || !Allies.isAllied(viewerId, owner)) {
                    feedback(sp, "That village is neither yours nor an ally's."); return;
                }
            }
            // If the village's own army is advancing or waiting for reinforcements, go to the army.
            // Otherwise use the village's own arrival spot.
            BlockPos destination = msg.center;
            boolean joiningArmy = false;
            if (ownCenter) {
                FieldArmyData.Army army = FieldArmyManager.armyForVillage(level, viewerId, msg.center);
                if (army != null && (army.state == FieldArmyData.State.ADVANCING
                        || army.state == FieldArmyData.State.WAITING_FOR_REINFORCEMENTS)) {
                    destination = army.at(level.m_46467_());
                    joiningArmy = true;
                }
            }
            // Load the destination chunk before moving into it.
            level.m_6325_(destination.m_123341_() >> 4, destination.m_123343_() >> 4);
            // Arrival spot: a party spot on the surface for an army, the village arrival spot otherwise.
            BlockPos arrival;
            if (joiningArmy) {
                int surface = level.m_6924_(
                        net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        destination.m_123341_(), destination.m_123343_());
                arrival = VRSpawn.partySpot(level, new BlockPos(destination.m_123341_(), surface,
                        destination.m_123343_()), 0, ESCORT_SPREAD + 1.0D);
            } else {
                arrival = VRSpawn.villageArrivalSpot(level, msg.center);
            }
            double tx = arrival.m_123341_() + 0.5D;
            double ty = arrival.m_123342_();
            double tz = arrival.m_123343_() + 0.5D;
            int radius = VRConfig.COMMON.CLAIM_TELEPORT_RECRUIT_RADIUS.get();
            // Move the player first, then place the recruits around the arrival spot.
            java.util.UUID owner = sp.m_20148_();
            java.util.List<com.talhanation.recruits.entities.AbstractRecruitEntity> recruits =
                    radius <= 0 ? java.util.List.of() : level.m_6443_(
                            com.talhanation.recruits.entities.AbstractRecruitEntity.class,
                            sp.m_20191_().m_82400_(radius),
                            recruit -> recruit.m_6084_() && owner.equals(recruit.getOwnerUUID()));
            // CHECKSTYLE:ON

            VRTeleport.teleportPlayer(level, sp, tx, ty, tz);
            int i = 1;
            for (com.talhanation.recruits.entities.AbstractRecruitEntity r : recruits) {
                BlockPos spot = VRSpawn.partySpot(level, arrival, i++, ESCORT_SPREAD);
                VRTeleport.hardTeleport(level, r, spot.m_123341_() + 0.5D,
                        spot.m_123342_(), spot.m_123343_() + 0.5D);
                EscortOrders.followAfterTeleport(sp, r);
            }
            feedback(sp, joiningArmy
                    ? "Teleported to your field army" + (recruits.isEmpty()
                        ? "." : " with " + recruits.size() + " recruit(s).")
                    : "Teleported to your village" + (recruits.isEmpty()
                        ? "." : " with " + recruits.size() + " recruit(s)."));
        });
        ctx.setPacketHandled(true);
    }

    private static void feedback(ServerPlayer sp, String text) {
        sp.m_213846_(Component.m_237113_("[Village Recruits] " + text));
    }
}
