package com.example.villagerecruits.convoy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.util.SpawnFailureLog;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.init.ModEntityTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * The bodies of a convoy: a courier (a Workers merchant carrying the load) and the escort, a
 * {@link com.example.villagerecruits.party.MarchingParty} raised from the sender's garrison. Every
 * member carries {@code VR_Convoy} and {@code VR_ConvoyId}; the courier also {@code VR_ConvoyLead}.
 * The escort's size grows with the sender's treasury, one guard per {@code convoyGuardWealthPerStep}
 * between the configured minimum and maximum.
 */
public final class ConvoyParty {

    private ConvoyParty() {}

    private static final String TAG_CONVOY = "VR_Convoy";
    private static final String TAG_CONVOY_ID = "VR_ConvoyId";
    private static final String TAG_LEAD = "VR_ConvoyLead";

    /** Rungs of the wealth ladder the faction has climbed: one per convoyGuardWealthPerStep of treasury. */
    public static int wealthSteps(VillageFaction owner) {
        if (owner == null) return 0;
        double per = VRConfig.COMMON.CONVOY_GUARD_WEALTH_PER_STEP.get();
        if (per <= 0.0) return 0;
        int room = Math.max(0, VRConfig.COMMON.CONVOY_GUARDS_MAX.get() - VRConfig.COMMON.CONVOY_GUARDS_MIN.get());
        return (int) Math.min(room, Math.floor(Math.max(0, owner.economyPoints) / per));
    }

    /** Guards riding with this faction's convoy: the minimum plus one per wealth rung, up to the maximum. */
    public static int guardCount(ServerLevel level, VillageFaction owner) {
        if (owner == null) return 0;
        int min = VRConfig.COMMON.CONVOY_GUARDS_MIN.get();
        int max = Math.max(min, VRConfig.COMMON.CONVOY_GUARDS_MAX.get());
        return Math.max(min, Math.min(max, min + wealthSteps(owner)));
    }

    /**
     * Puts the party in the world at the convoy's position: its courier (a recorded courier that
     * cannot be found is waited for, {@code convoyAdoptGiveUpTicks}, before a new one is made) and
     * the escort. True when the courier stands in the world.
     */
    public static boolean spawn(ServerLevel level, Convoy c, VillageFaction owner) {
        if (level == null || c == null || owner == null || c.pos == null) return false;
        long now = level.m_46467_();
        Entity courier = live(level, c.courierId);
        if (courier == null && c.courierId != null) {
            if (c.adoptFailedSince == 0L) c.adoptFailedSince = now;
            if (now - c.adoptFailedSince < VRConfig.COMMON.CONVOY_ADOPT_GIVEUP_TICKS.get()) return false;
            c.courierId = null;
        }
        c.adoptFailedSince = 0L;
        if (courier == null) {
            courier = spawnCourier(level, c, owner);
            if (courier == null) return false;
            c.courierId = courier.m_20148_();
            ConvoyData.markDirty(level);
        }
        if (!c.escort.paper.isEmpty()) {
            if (c.escort.materialise(level, c.pos, r -> {
                stamp(r, c, false);
                ConvoyOutfit.dress(owner, r);
            })) ConvoyData.markDirty(level);
        }
        return true;
    }

    private static Entity spawnCourier(ServerLevel level, Convoy c, VillageFaction owner) {
        BlockPos at = VRSpawn.deploySpotAround(level, c.pos, 1.0, level.f_46441_.m_188500_() * Math.PI * 2.0);
        if (at == null || !level.m_143340_(at)) return null;
        try {
            Object created = ModEntityTypes.MERCHANT.get().m_20615_(level);
            if (!(created instanceof AbstractRecruitEntity r)) return null;
            r.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
            ForgeEventFactory.onFinalizeSpawn(r, level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
            stamp(r, c, true);
            r.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
            r.setIsOwned(false);
            r.m_21530_();
            r.getPersistentData().m_128359_("VillageFactionID", owner.id);
            PlayerTeam team = level.m_6188_().m_83489_(owner.id);
            if (team != null) level.m_6188_().m_6546_(r.m_6302_(), team);
            r.m_6593_(Component.m_237113_("Courier"));
            // Faster than an ordinary worker by convoyPace (1.0 = unchanged).
            AttributeInstance speed = r.m_21051_(Attributes.f_22279_);
            if (speed != null) speed.m_22100_(speed.m_22115_() * VRConfig.COMMON.CONVOY_PACE.get());
            level.m_7967_(r);
            return r;
        } catch (Throwable t) {
            SpawnFailureLog.once("convoy courier", at, t);
            return null;
        }
    }

    private static void stamp(AbstractRecruitEntity r, Convoy c, boolean lead) {
        CompoundTag pd = r.getPersistentData();
        pd.m_128379_(TAG_CONVOY, true);
        pd.m_128359_(TAG_CONVOY_ID, c.id.toString());
        if (lead) pd.m_128379_(TAG_LEAD, true);
        else pd.m_128473_(TAG_LEAD);
    }

    private static void unstamp(Entity e) {
        CompoundTag pd = e.getPersistentData();
        pd.m_128473_(TAG_CONVOY);
        pd.m_128473_(TAG_CONVOY_ID);
        pd.m_128473_(TAG_LEAD);
    }

    /** The living entity with this id, or null. */
    public static Entity live(ServerLevel level, UUID id) {
        if (level == null || id == null) return null;
        Entity e = level.m_8791_(id);
        if (e == null || !e.m_6084_()) return null;
        return e;
    }

    /** Clears a held position so the courier can be walked. */
    public static void freeCourierMovement(AbstractRecruitEntity courier) {
        courier.setShouldHoldPos(false);
        courier.clearHoldPos();
        courier.setShouldFollow(false);
    }

    /** Whether the guard is already protecting the courier. */
    public static boolean isEscorting(Entity guard, Entity courier) {
        return guard instanceof AbstractRecruitEntity r && courier != null && r.getShouldProtect()
                && courier.m_20148_().equals(r.getProtectUUID());
    }

    /** Sets the guard to protect (and so follow) the courier. */
    public static void escort(Entity guard, Entity courier) {
        if (!(guard instanceof AbstractRecruitEntity r) || courier == null) return;
        r.setShouldMovePos(false);
        r.setShouldFollow(false);
        r.setShouldHoldPos(false);
        r.setProtectUUID(Optional.of(courier.m_20148_()));
        r.setShouldProtect(true);
    }

    /** Takes the party's bodies out of the world: the courier is dropped, the escort goes on paper. */
    public static void despawn(ServerLevel level, Convoy c) {
        if (level == null || c == null) return;
        Entity courier = live(level, c.courierId);
        if (courier != null) courier.m_146870_();
        if (courier != null || c.courierId != null) {
            c.courierId = null;
            c.adoptFailedSince = 0L;
            ConvoyData.markDirty(level);
        }
        if (c.escort.dematerialise(level)) ConvoyData.markDirty(level);
    }

    /** The convoy is lost: the courier is gone and the surviving escort returns to the sender's garrison. */
    public static void scatter(ServerLevel level, Convoy c) {
        sendHome(level, c, VillageFactionManager.getFaction(c.ownerFactionId), c.origin);
    }

    /**
     * The convoy has arrived: troops moved between a faction's own villages join the destination's
     * garrison; an escort sent to another faction goes back home.
     */
    public static void disband(ServerLevel level, Convoy c) {
        boolean internal = c.ownerFactionId != null && c.ownerFactionId.equals(c.destFactionId);
        sendHome(level, c, VillageFactionManager.getFaction(c.ownerFactionId), internal ? c.destination : c.origin);
    }

    private static void sendHome(ServerLevel level, Convoy c, VillageFaction owner, BlockPos home) {
        if (level == null || c == null) return;
        Entity courier = live(level, c.courierId);
        if (courier != null) courier.m_146870_();
        c.courierId = null;
        List<AbstractRecruit> men = new ArrayList<>(c.escort.paper);
        c.escort.paper.clear();
        for (UUID id : new ArrayList<>(c.escort.standing)) {
            Entity e = live(level, id);
            c.escort.standing.remove(id);
            if (!(e instanceof AbstractRecruitEntity r)) continue;
            unstamp(r);
            r.setShouldProtect(false);
            r.setProtectUUID(Optional.empty());
            men.add(AbstractRecruit.capture(r));
            r.m_146870_();
        }
        if (owner != null && home != null && !men.isEmpty()) {
            List<AbstractRecruit> freed = new ArrayList<>(men.size());
            for (AbstractRecruit man : men) freed.add(man.demobilised());
            com.example.villagerecruits.party.PartyMuster.disband(level, owner, home, freed);
        }
        ConvoyData.markDirty(level);
    }

    /** Whether the entity is a convoy's courier or escort. */
    public static boolean isConvoyMember(Entity e) {
        return e != null && e.getPersistentData().m_128471_(TAG_CONVOY);
    }

    /** A member whose convoy is gone, no longer travelling, or no longer lists it. */
    public static boolean isOrphan(Entity e) {
        if (!isConvoyMember(e)) return false;
        Convoy c = ConvoyData.byMember(e.m_20148_());
        return c == null || !c.travelling();
    }

    /** Frees an orphaned member: its convoy tags and escort duty are dropped, an orphaned courier is removed. */
    public static void healOrphan(Entity e) {
        if (e == null) return;
        boolean lead = e.getPersistentData().m_128471_(TAG_LEAD);
        unstamp(e);
        if (e instanceof AbstractRecruitEntity r) {
            r.setShouldProtect(false);
            r.setProtectUUID(Optional.empty());
        }
        if (lead) e.m_146870_();
    }

    /** Whether the recruit belongs to a convoy that is still on the road. */
    public static boolean isOnLiveConvoy(ServerLevel level, Entity recruit) {
        if (!isConvoyMember(recruit)) return false;
        ConvoyData.ensureLoaded(level);
        Convoy c = ConvoyData.byMember(recruit.m_20148_());
        return c != null && c.travelling();
    }
}
