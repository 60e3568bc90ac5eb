/*
 * Builds a per-player snapshot of Reve state on the server and delivers it to ReveScreen on the
 * client. build reads ReveData, ReveManager, config values and the recruit group manager. encode
 * writes a format number and then every field in a fixed order that decode must read back
 * identically. decode clamps numbers to non-negative values and caps the group count. A format
 * mismatch or any RuntimeException while reading yields the invalid() defaults with valid false.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.reve.ReveScreen;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.merchant.RecruitBuyPricing;
import com.example.villagerecruits.reve.ReveData;
import com.example.villagerecruits.reve.ReveManager;
import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Immutable message: every field is final and is set only through the private constructor.
 */
public final class S2CReveData {
    /**
     * FORMAT must be the same on both sides or decode rejects the packet. MAX_GROUPS caps the
     * group rows in build, encode and decode.
     */
    private static final int FORMAT = 1, MAX_GROUPS = 64;
    /**
     * valid is never written to the buffer; decode sets it to true only after a full successful
     * read.
     */
    public final boolean valid, unlocked, enabled, hasHerobrine, protectOwner; public final int reveRespawnSeconds, purchaseCost, level, souls, summons, summonCap, summonPrice; public final String summonType, main, armor, food; public final UUID assignedGroup; public final List<GroupRow> groups;
    public record GroupRow(UUID id, String name, int size) {}
    private S2CReveData(boolean valid, boolean unlocked, boolean enabled, boolean hasHerobrine, boolean protectOwner, int reveRespawnSeconds, int purchaseCost, int level, int souls, int summons, int summonCap, int summonPrice, String summonType, String main, String armor, String food, UUID assignedGroup, List<GroupRow> groups) { this.valid=valid; this.unlocked=unlocked; this.enabled=enabled; this.hasHerobrine=hasHerobrine; this.protectOwner=protectOwner; this.reveRespawnSeconds=reveRespawnSeconds; this.purchaseCost=purchaseCost; this.level=level; this.souls=souls; this.summons=summons; this.summonCap=summonCap; this.summonPrice=summonPrice; this.summonType=summonType; this.main=main; this.armor=armor; this.food=food; this.assignedGroup=assignedGroup; this.groups=groups; }
    /**
     * Level is 0 when the herobrine recruit cannot be found. A summon counts only if it is found
     * and m_6084_ is true for it. Respawn seconds round up from ticks: 21 ticks left gives
     * (21+19)/20 = 2. The summon cap switches to the max-cap config at level 20 or above. The
     * price is floored at 0.
     */
    public static S2CReveData build(ServerPlayer player) { ReveData.PlayerState s=ReveData.get(player.m_284548_()).state(player.m_20148_()); AbstractRecruitEntity hero=ReveManager.findRecruit(player.m_20194_(), s.herobrineId); int level=hero==null?0:hero.getXpLevel(); int alive=0; for(UUID id:s.summons){AbstractRecruitEntity r=ReveManager.findRecruit(player.m_20194_(),id); if(r!=null&&r.m_6084_())alive++;} List<GroupRow> rows=new ArrayList<>(); for(RecruitsGroup g:RecruitEvents.recruitsGroupsManager.getPlayerGroups(player)){rows.add(new GroupRow(g.getUUID(),g.getName(),g.members.size())); if(rows.size()>=MAX_GROUPS)break;} long now=player.m_20194_().m_129783_().m_46467_(); int respawn=s.reveRespawnAt>now?(int)((s.reveRespawnAt-now+19)/20):0; return new S2CReveData(true,ReveManager.elitesComplete(player.m_20148_()),s.enabled,s.herobrineId!=null,s.protectOwner,respawn,VRConfig.COMMON.HEROBRINE_COST_BLOCKS.get(),level,s.souls,alive,level>=20?VRConfig.COMMON.HEROBRINE_MAX_SUMMON_CAP.get():VRConfig.COMMON.HEROBRINE_SUMMON_CAP.get(),Math.max(0,RecruitBuyPricing.patrolBaseFor(s.summonType)),s.summonType,label(s.main),armorLabel(s),label(s.food),s.assignedGroup,rows); }
    /**
     * A null stack or one for which m_41619_ is true shows "Not selected"; otherwise the text of
     * m_41786_ is used.
     */
    private static String label(ItemStack stack){return stack==null||stack.m_41619_()?"Not selected":stack.m_41786_().getString();}
    /**
     * Counts the four armor slots that are not m_41619_; for example, only head and feet set gives
     * "2/4 pieces".
     */
    private static String armorLabel(ReveData.PlayerState s){int n=0;if(!s.head.m_41619_())n++;if(!s.chest.m_41619_())n++;if(!s.legs.m_41619_())n++;if(!s.feet.m_41619_())n++;return n+"/4 pieces";}
    /**
     * The string length limits (64, 256, 64, 256, 128) must match the ones decode reads with. The
     * assigned group is preceded by a presence boolean so a null can be sent. The group count and
     * the loop stop share the same cap, so the count always matches the rows written.
     */
    public void encode(FriendlyByteBuf b){b.m_130130_(FORMAT);b.writeBoolean(unlocked);b.writeBoolean(enabled);b.writeBoolean(hasHerobrine);b.writeBoolean(protectOwner);b.m_130130_(reveRespawnSeconds);b.m_130130_(purchaseCost);b.m_130130_(level);b.m_130130_(souls);b.m_130130_(summons);b.m_130130_(summonCap);b.m_130130_(summonPrice);b.m_130072_(summonType,64);b.m_130072_(main,256);b.m_130072_(armor,64);b.m_130072_(food,256);b.writeBoolean(assignedGroup!=null);if(assignedGroup!=null)b.m_130077_(assignedGroup);b.m_130130_(Math.min(MAX_GROUPS,groups.size()));int n=0;for(GroupRow g:groups){if(n++>=MAX_GROUPS)break;b.m_130077_(g.id());b.m_130072_(g.name(),128);b.m_130130_(g.size());}}
    /**
     * Reads in exactly the order encode writes. Each number is floored at 0, and the group count
     * is clamped into 0..64 before any row is read.
     */
    public static S2CReveData decode(FriendlyByteBuf b){try{if(b.m_130242_()!=FORMAT)return invalid();boolean unlocked=b.readBoolean(),enabled=b.readBoolean(),hasHerobrine=b.readBoolean(),protectOwner=b.readBoolean();int reveRespawnSeconds=Math.max(0,b.m_130242_()),purchaseCost=Math.max(0,b.m_130242_()),level=Math.max(0,b.m_130242_()),souls=Math.max(0,b.m_130242_()),summons=Math.max(0,b.m_130242_()),summonCap=Math.max(0,b.m_130242_()),summonPrice=Math.max(0,b.m_130242_());String summonType=b.m_130136_(64),main=b.m_130136_(256),armor=b.m_130136_(64),food=b.m_130136_(256);UUID assignedGroup=b.readBoolean()?b.m_130259_():null;int c=Math.min(MAX_GROUPS,Math.max(0,b.m_130242_()));List<GroupRow>rows=new ArrayList<>();for(int i=0;i<c;i++)rows.add(new GroupRow(b.m_130259_(),b.m_130136_(128),Math.max(0,b.m_130242_())));return new S2CReveData(true,unlocked,enabled,hasHerobrine,protectOwner,reveRespawnSeconds,purchaseCost,level,souls,summons,summonCap,summonPrice,summonType,main,armor,food,assignedGroup,rows);}catch(RuntimeException x){return invalid();}}
    /**
     * Fallback values: protectOwner is true, the cost is 150, the summon cap is 7 and the type is
     * "recruit". valid is false, so the receiver can tell these values apart from real data.
     */
    private static S2CReveData invalid(){return new S2CReveData(false,false,false,false,true,0,150,0,0,0,7,0,"recruit","","","",null,List.of());}
    /**
     * enqueueWork runs the delivery on the main thread, and DistExecutor reaches ReveScreen only
     * on the client dist. Invalid messages are passed on too, carrying valid false.
     */
    public static void handle(S2CReveData msg, Supplier<NetworkEvent.Context> c){NetworkEvent.Context x=c.get();x.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->ReveScreen.accept(msg)));x.setPacketHandled(true);}
}
