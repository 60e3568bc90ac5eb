/*
 * Tracks one scouting trip as a two-leg march between an origin and an observation point, and
 * round-trips it through a CompoundTag. The state picks the current leg, and the leg timestamps
 * turn a tick time into a 0–1 fraction. That fraction is then used to linearly place the party
 * between the leg's endpoints. The save and load methods must stay in step on key names and on the
 * enum ordinal.
 */
package com.example.villagerecruits.intel;

import com.example.villagerecruits.party.MarchingParty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** One scouting expedition: a party marches out to an observation point near a target and back. */
public final class ScoutMission {
    public enum State { MARCHING, RETURNING, ARRIVED, FAILED }

    public final UUID id;
    public final String observerFactionId;
    public final String targetFactionId;
    public final long targetCenterKey;
    public BlockPos originCenter;
    public final BlockPos targetCenter;
    public final BlockPos observationPoint;

    public final MarchingParty party = MarchingParty.empty();
    public State state = State.MARCHING;

    public final long startedAt;
    public long legStartedAt;
    public long legArrivesAt;
    public final long deadline;
    public double provisionProgress;
    public boolean reportDelivered;
    public boolean playerClaimTarget;
    public boolean targetKindKnown = true;
    /** Where a returning party marches from. Null means the observation point. */
    public BlockPos returnFrom;

    /**
     * A null id is replaced with a random one. The first leg is taken to start at startedAt.
     */
    public ScoutMission(UUID id, String observerFactionId, String targetFactionId, long targetCenterKey,
                        BlockPos originCenter, BlockPos targetCenter, BlockPos observationPoint,
                        long startedAt, long legArrivesAt, long deadline) {
        this.id = id != null ? id : UUID.randomUUID();
        this.observerFactionId = observerFactionId;
        this.targetFactionId = targetFactionId;
        this.targetCenterKey = targetCenterKey;
        this.originCenter = originCenter;
        this.targetCenter = targetCenter;
        this.observationPoint = observationPoint;
        this.startedAt = startedAt;
        this.legStartedAt = startedAt;
        this.legArrivesAt = legArrivesAt;
        this.deadline = deadline;
    }

    /**
     * Only RETURNING reverses the leg. MARCHING, ARRIVED and FAILED all report origin to
     * observation point.
     */
    public BlockPos legFrom() {
        return state == State.RETURNING ? (returnFrom != null ? returnFrom : observationPoint) : originCenter;
    }

    public BlockPos legTo() {
        return state == State.RETURNING ? originCenter : observationPoint;
    }

    /**
     * Returns 1.0 for a zero or negative span. Otherwise the fraction is clamped, so times before
     * or after the leg pin to its ends. For example, legStartedAt 100, legArrivesAt 300 and now
     * 150 give 50/200 = 0.25.
     */
    public double progress(long now) {
        long span = legArrivesAt - legStartedAt;
        if (span <= 0L) return 1.0;
        return Math.max(0.0, Math.min(1.0, (now - legStartedAt) / (double) span));
    }

    /**
     * Interpolates each of the three coordinates independently and rounds them. At t = 0.25, a leg
     * from (0,64,0) to (100,64,40) yields (25,64,10).
     */
    public BlockPos at(long now) {
        BlockPos a = legFrom();
        BlockPos b = legTo();
        double t = progress(now);
        return new BlockPos(
                (int) Math.round(a.m_123341_() + (b.m_123341_() - a.m_123341_()) * t),
                (int) Math.round(a.m_123342_() + (b.m_123342_() - a.m_123342_()) * t),
                (int) Math.round(a.m_123343_() + (b.m_123343_() - a.m_123343_()) * t));
    }

    /** Copy of the standing party's member ids. */
    public List<UUID> allMembers() {
        return new ArrayList<>(party.standing);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", id);
        tag.m_128359_("Observer", observerFactionId);
        tag.m_128359_("TargetFaction", targetFactionId);
        tag.m_128356_("TargetKey", targetCenterKey);
        putPos(tag, "Origin", originCenter);
        putPos(tag, "Target", targetCenter);
        putPos(tag, "Observe", observationPoint);
        // State is stored as its ordinal, so reordering or inserting enum constants changes how
        // existing saves load.
        tag.m_128405_("State", state.ordinal());
        tag.m_128356_("Started", startedAt);
        tag.m_128356_("LegStarted", legStartedAt);
        tag.m_128356_("LegArrives", legArrivesAt);
        tag.m_128356_("Deadline", deadline);
        tag.m_128347_("ProvisionProgress", provisionProgress);
        tag.m_128379_("Reported", reportDelivered);
        tag.m_128379_("PlayerClaimTarget", playerClaimTarget);
        // returnFrom is written only when set. load then leaves it null, and legFrom falls back to
        // observationPoint.
        if (returnFrom != null) putPos(tag, "ReturnFrom", returnFrom);
        tag.m_128365_("Party", party.save());
        return tag;
    }

    public static ScoutMission load(CompoundTag tag) {
        // Rejects a null tag or one that fails the check for either faction key. Callers must
        // handle the null result.
        if (tag == null || !tag.m_128441_("Observer") || !tag.m_128441_("TargetFaction")) return null;
        BlockPos origin = getPos(tag, "Origin");
        BlockPos target = getPos(tag, "Target");
        BlockPos observe = getPos(tag, "Observe");
        // A missing Id entry gets a fresh random UUID, so the mission's identity is not stable
        // across loads in that case.
        ScoutMission mission = new ScoutMission(
                tag.m_128403_("Id") ? tag.m_128342_("Id") : UUID.randomUUID(),
                tag.m_128461_("Observer"), tag.m_128461_("TargetFaction"), tag.m_128454_("TargetKey"),
                origin, target, observe, tag.m_128454_("Started"), tag.m_128454_("LegArrives"), tag.m_128454_("Deadline"));
        int state = tag.m_128451_("State");
        // An out-of-range ordinal maps to FAILED instead of throwing.
        mission.state = state >= 0 && state < State.values().length ? State.values()[state] : State.FAILED;
        // Set after construction because the constructor copies startedAt into legStartedAt.
        mission.legStartedAt = tag.m_128454_("LegStarted");
        // Clamped to 0–1 regardless of the stored value.
        mission.provisionProgress = Math.max(0.0, Math.min(1.0, tag.m_128459_("ProvisionProgress")));
        mission.reportDelivered = tag.m_128471_("Reported");
        // targetKindKnown is true only when the tag passes the check for a PlayerClaimTarget
        // entry. It must be read before playerClaimTarget, which otherwise reads false.
        mission.targetKindKnown = tag.m_128441_("PlayerClaimTarget");
        mission.playerClaimTarget = tag.m_128471_("PlayerClaimTarget");
        if (tag.m_128441_("ReturnFrom")) mission.returnFrom = getPos(tag, "ReturnFrom");
        // party is final, so saved members are absorbed into the existing empty party instead of
        // replacing it.
        mission.party.absorb(MarchingParty.load(tag.m_128469_("Party")));
        return mission;
    }

    private static void putPos(CompoundTag tag, String key, BlockPos pos) {
        tag.m_128356_(key, pos.m_121878_());
    }

    private static BlockPos getPos(CompoundTag tag, String key) {
        return BlockPos.m_122022_(tag.m_128454_(key));
    }
}
