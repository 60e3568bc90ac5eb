/*
 * Sends a player's Thai Flush state to ThaiFlushScreen on the client. The state covers flags, a
 * respawn countdown, stored counts of three item types and per-group auto-buy settings. build
 * reads ThaiFlushData and the player's recruit groups. encode and decode share one field order,
 * led by a format number. A format mismatch or any RuntimeException while reading yields an
 * all-false, all-zero instance with valid false.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.thaiflush.ThaiFlushScreen;
import com.example.villagerecruits.thaiflush.ThaiFlushData;
import com.example.villagerecruits.thaiflush.ThaiFlushManager;
import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.world.RecruitsGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Versioned, bounded client-visible Thai Flush snapshot. */
public final class S2CThaiFlushData {
    /**
     * FORMAT is 3 here; a peer sending another number gets the invalid instance. MAX_GROUPS caps
     * rows in build, encode and decode.
     */
    private static final int FORMAT=3; private static final int MAX_GROUPS=64;
    public final boolean valid,unlocked,enabled,feedTroops,inFaction; public final int respawnSeconds,emeralds,wheat,bread,breadTargetStacks; public final List<GroupRow> groups;
    /**
     * One row per recruit group, joining the group's id, name and member count with that player's
     * stored settings for it.
     */
    public record GroupRow(UUID id,String name,int size,boolean autoBuy,int buyAt,int stopAt,String troopType){}
    private S2CThaiFlushData(boolean valid,boolean unlocked,boolean enabled,boolean feedTroops,boolean inFaction,int respawnSeconds,int emeralds,int wheat,int bread,int breadTargetStacks,List<GroupRow>groups){this.valid=valid;this.unlocked=unlocked;this.enabled=enabled;this.feedTroops=feedTroops;this.inFaction=inFaction;this.respawnSeconds=respawnSeconds;this.emeralds=emeralds;this.wheat=wheat;this.bread=bread;this.breadTargetStacks=breadTargetStacks;this.groups=groups;}
    /**
     * Group settings are looked up per group id through s.settings. Respawn rounds ticks up to
     * seconds and is capped at Integer.MAX_VALUE before the int cast; for example, 1 tick left
     * gives (1+19)/20 = 1. inFaction is true when m_5647_ is non-null.
     */
    public static S2CThaiFlushData build(ServerPlayer p){ThaiFlushData d=ThaiFlushData.get(p.m_284548_());ThaiFlushData.PlayerState s=d.state(p.m_20148_());List<GroupRow>rows=new ArrayList<>();for(RecruitsGroup g:RecruitEvents.recruitsGroupsManager.getPlayerGroups(p)){ThaiFlushData.GroupSettings gs=s.settings(g.getUUID());rows.add(new GroupRow(g.getUUID(),g.getName(),g.members.size(),gs.autoBuy,gs.buyAt,gs.stopAt,gs.troopType));if(rows.size()>=MAX_GROUPS)break;}long now=p.m_20194_().m_129783_().m_46467_();int rs=s.respawnAt>now?(int)Math.min(Integer.MAX_VALUE,(s.respawnAt-now+19)/20):0;return new S2CThaiFlushData(true,ThaiFlushManager.leadersComplete(p.m_20148_()),s.enabled,s.feedTroops,p.m_5647_()!=null,rs,ThaiFlushManager.count(s.storage,Items.f_42616_),ThaiFlushManager.count(s.storage,Items.f_42405_),ThaiFlushManager.count(s.storage,Items.f_42406_),s.breadTargetStacks,rows);}
    /**
     * The group count header is min(64, size), and the loop breaks at the same limit, so the
     * header matches the written rows.
     */
    public void encode(FriendlyByteBuf b){b.m_130130_(FORMAT);b.writeBoolean(unlocked);b.writeBoolean(enabled);b.writeBoolean(feedTroops);b.writeBoolean(inFaction);b.m_130130_(respawnSeconds);b.m_130130_(emeralds);b.m_130130_(wheat);b.m_130130_(bread);b.m_130130_(breadTargetStacks);b.m_130130_(Math.min(MAX_GROUPS,groups.size()));int i=0;for(GroupRow r:groups){if(i++>=MAX_GROUPS)break;b.m_130077_(r.id());b.m_130072_(r.name(),128);b.m_130130_(r.size());b.writeBoolean(r.autoBuy());b.m_130130_(r.buyAt());b.m_130130_(r.stopAt());b.m_130072_(r.troopType(),64);}}
    /**
     * Numbers are floored at 0, and the row list is presized to the clamped count c, which is at
     * most 64.
     */
    public static S2CThaiFlushData decode(FriendlyByteBuf b){try{if(b.m_130242_()!=FORMAT)return invalid();boolean unlocked=b.readBoolean(),enabled=b.readBoolean(),feedTroops=b.readBoolean(),inFaction=b.readBoolean();int respawnSeconds=Math.max(0,b.m_130242_()),emeralds=Math.max(0,b.m_130242_()),wheat=Math.max(0,b.m_130242_()),bread=Math.max(0,b.m_130242_()),breadTargetStacks=Math.max(0,b.m_130242_());int c=Math.max(0,Math.min(MAX_GROUPS,b.m_130242_()));List<GroupRow>rows=new ArrayList<>(c);for(int i=0;i<c;i++)rows.add(new GroupRow(b.m_130259_(),b.m_130136_(128),Math.max(0,b.m_130242_()),b.readBoolean(),Math.max(0,b.m_130242_()),Math.max(0,b.m_130242_()),b.m_130136_(64)));return new S2CThaiFlushData(true,unlocked,enabled,feedTroops,inFaction,respawnSeconds,emeralds,wheat,bread,breadTargetStacks,rows);}catch(RuntimeException x){return invalid();}}
    /**
     * Every flag is false, every number is 0, the group list is empty and valid is false.
     */
    private static S2CThaiFlushData invalid(){return new S2CThaiFlushData(false,false,false,false,false,0,0,0,0,0,List.of());}
    /**
     * Queued to the main thread; ThaiFlushScreen is reached only on the client dist, and it
     * receives invalid messages as well.
     */
    public static void handle(S2CThaiFlushData msg,Supplier<NetworkEvent.Context>c){NetworkEvent.Context x=c.get();x.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->ThaiFlushScreen.accept(msg)));x.setPacketHandled(true);}
}
