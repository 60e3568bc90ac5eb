/*
 * Holds the record of one dispatch. It has a fixed route, faction ids and a purpose, a list of
 * cargo lines and a marching-party escort. Around these sit many mutable fields for travel, air
 * and service bookkeeping that other code updates while the convoy moves. progress() measures how
 * far pos has moved along the route, clockFraction() measures elapsed abstractTicks against the
 * ETA, and lineAt() gives points on the straight route, so callers can compare progress in space
 * with progress in time.
 */
package com.example.villagerecruits.convoy;

import com.example.villagerecruits.party.MarchingParty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * One in-flight dispatch between two block positions: its cargo, escort and travel state.
 */
public final class Convoy {

    public enum Purpose { RESUPPLY, ALLY_SUPPORT }

    public enum State { TRAVELLING, ARRIVED, LOST }

    public final UUID id;
    public final String ownerFactionId;
    public final String destFactionId;
    public final Purpose purpose;

    /** Where it left and where it is going. */
    public final BlockPos origin;
    public final BlockPos destination;
    /** The load. */
    public final List<ConvoyCargo.Line> cargo = new ArrayList<>();

    /** True when there is no cargo and no escort, on paper or standing. */
    public boolean carryingNothing() {
        // The courier is not counted here. A convoy whose escort exists only on paper still
        // carries something, because both the paper and standing sets must be empty.
        return cargo.isEmpty() && escort.paper.isEmpty() && escort.standing.isEmpty();
    }

    /** Whether this convoy travels by aircraft. */
    public boolean air;

    /** The aircraft carrying an air convoy. */
    public UUID vehicleId;

    public boolean airframeTaken = false;

    /** 0 = not overhead. */
    public long airOverheadSince = 0L;

    /** Integer.MIN_VALUE = not set. */
    public int airDescendY = Integer.MIN_VALUE;

    public transient BlockPos padPos;

    public transient BlockPos servicePad;

    public final transient Set<BlockPos> serviceRefused = new HashSet<>();

    /** -1 = no quote. */
    public transient int serviceQuote = -1;

    public transient long airframeGoneSince;

    public transient BlockPos robbedAt;

    public transient long serviceCheckAt;
    public transient long serviceOverheadSince;

    public transient long serviceDwellUntil;
    /** Integer.MIN_VALUE = not set. */
    public transient int serviceDescendY = Integer.MIN_VALUE;

    public transient boolean testPlayerStationsOnly;

    public int pilotPurse;
    public transient boolean purseLoaded;
    public UUID courierId;
    public transient long adoptFailedSince;
    public transient long notTickingSince;
    /** The escort travelling with the convoy. */
    public final MarchingParty escort = MarchingParty.empty();

    /** The standing escort members. */
    public Set<UUID> escortIds() { return escort.standing; }
    public final int etaTicks;
    /**
     * Every convoy starts as TRAVELLING, and travelling() is the test that most lookups and death
     * handling use to decide whether a convoy still matters.
     */
    public State state = State.TRAVELLING;

    /** Current position. */
    public BlockPos pos;

    public final long startedAt;
    public final long deadline;
    /**
     * Counted against etaTicks by clockFraction(), so it tracks time on the road separately from
     * pos.
     */
    public int abstractTicks;

    public long servicingTicks;
    /** Empty = none. */
    public String urgency = "";
    public BlockPos launchPad;
    public double fuelDebt;

    public double upgradeFuel = 1.0;

    public UUID escortPlayer;
    public int raidersKilledByEscort;
    public long lastRaidCheck;
    public long forgetAt;
    public transient BlockPos progressAt;
    public transient long progressSince;
    public transient BlockPos leg;
    public transient int legTries;
    public transient BlockPos stuckAt;
    public transient long stuckSince;
    public transient int stuckDestDist;
    public transient long fightingTicks;

    public Convoy(UUID id, String owner, String dest, Purpose purpose,
                  BlockPos origin, BlockPos destination, long start, long deadline, int etaTicks) {
        this.id = id;
        this.ownerFactionId = owner;
        this.destFactionId = dest;
        this.purpose = purpose;
        this.origin = origin;
        this.destination = destination;
        // pos starts at origin, so progress() reads 0 for a new convoy until something moves it.
        this.pos = origin;
        this.startedAt = start;
        this.deadline = deadline;
        // etaTicks is final and is set only here, so it is always at least 20 and clockFraction()
        // always has a positive divisor. For example, a requested ETA of 5 becomes 20.
        this.etaTicks = Math.max(20, etaTicks);
    }

    public boolean travelling() {
        return state == State.TRAVELLING;
    }

    /**
     * The courier comes first when set, followed by the standing escort. Paper escort entries are
     * never included. The capacity allows for the courier even when courierId is null.
     */
    public List<UUID> allMembers() {
        List<UUID> all = new ArrayList<>(1 + escort.standing.size());
        if (courierId != null) all.add(courierId);
        all.addAll(escort.standing);
        return all;
    }

    /** Fraction of the distance covered, 0..1; an air convoy's over the ground, whatever its height. */
    public double progress() {
        // Compares the remaining length with the full route length. For example, a total of 100
        // with 25 left gives 1 - 0.25 = 0.75.
        double total = Math.sqrt(distSqToDestination(origin));
        // When origin and destination are under 1 apart, the route counts as complete, which
        // avoids dividing by a value near zero.
        if (total < 1.0) return 1.0;
        double left = Math.sqrt(distSqToDestination(pos));
        // The clamp matters when pos is farther from the destination than the origin is: the raw
        // value goes negative and is raised to 0. It also keeps the result at or below 1.
        return Math.max(0.0, Math.min(1.0, 1.0 - left / total));
    }

    private double distSqToDestination(BlockPos p) {
        return p.m_123331_(air ? new BlockPos(destination.m_123341_(), p.m_123342_(), destination.m_123343_()) : destination);
    }

    /** Elapsed fraction of the ETA, 0..1. */
    public double clockFraction() {
        if (etaTicks <= 0) return 1.0;
        // For example, 150 abstract ticks against an ETA of 300 gives 0.5. Once the convoy is
        // overdue the result stays capped at 1.
        return Math.min(1.0, (double) abstractTicks / (double) etaTicks);
    }

    /** The point on the straight origin-destination line at {@code t}, 0..1. */
    public BlockPos lineAt(double t) {
        // Each axis is interpolated linearly and then rounded. With t = 0.5, x values 0 and 10
        // give 5. t is not clamped, so values outside 0..1 extend the line past either end.
        double x = origin.m_123341_() + (destination.m_123341_() - origin.m_123341_()) * t;
        double z = origin.m_123343_() + (destination.m_123343_() - origin.m_123343_()) * t;
        double y = origin.m_123342_() + (destination.m_123342_() - origin.m_123342_()) * t;
        return new BlockPos((int) Math.round(x), (int) Math.round(y), (int) Math.round(z));
    }
}
