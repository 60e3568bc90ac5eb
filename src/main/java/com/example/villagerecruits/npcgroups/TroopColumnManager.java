/*
 * Moves village recruits between places as marching columns, kept in the level's TroopColumnData
 * saved data. send raises and provisions men from a garrison, and sendExisting wraps men already
 * raised; each then adds a Column with a planned departure and arrival tick. tick advances every
 * column in turn: it merges close columns, drops wiped-out ones, reroutes or releases columns
 * whose destination is gone, tracks the commander's real position, eats provisions, joins passing
 * battles, materialises bodies near players and gives them march orders. On arrival the men go
 * into a battle, back home, or into the destination garrison. Soldiers carry persistent-data tags
 * so other code can tell column members; a static miss counter is shared across all columns.
 */
package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.battles.BattleJoin;
import com.example.villagerecruits.battles.BattleManager;
import com.example.villagerecruits.battles.SiegeWatch;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.TroopColumnData;
import com.example.villagerecruits.data.VillageCenterOwnershipData;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.diplomacy.Allies;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.events.AttackGoalEvents;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.faction.VillageTravelDestination;
import com.example.villagerecruits.party.MarchingProvisions;
import com.example.villagerecruits.party.PartyMuster;
import com.example.villagerecruits.world.PlayerSimulationRange;
import com.mojang.logging.LogUtils;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;

public final class TroopColumnManager {

    private TroopColumnManager() {}

    /**
     * Counts, per soldier UUID, the loaded-area passes in a row in which that standing soldier
     * could not be found. The entry is removed as soon as the entity is seen again, or after a
     * recovery attempt. It lives only in static memory and is shared by every level and column.
     */
    private static final Map<UUID, Integer> MISSING_STANDING_PASSES = new HashMap<>();
    /**
     * Number of consecutive misses after which a missing standing soldier is replaced by a fresh
     * conscript.
     */
    private static final int MISSING_STANDING_RECOVERY_PASSES = 5;

    public static final int INTERVAL_TICKS = 20;

    /**
     * Abstract marching speed used by travelTicks; for example, a 140-block route takes 140 / 0.14
     * = 1000 ticks.
     */
    private static final double BLOCKS_PER_TICK = 0.14;

    /**
     * Persistent-data keys on soldiers. The column flag marks membership, the id links to a Column
     * UUID, march-ready records the one-time order reset, and gap stores the last squared distance
     * to the march target.
     */
    public static final String TAG_COLUMN    = "VR_Column";
    public static final String TAG_COLUMN_ID = "VR_ColumnId";
    private static final String TAG_MARCH_READY = "VR_ColumnMarchReady";
    private static final String TAG_MARCH_GAP = "VR_ColumnGap";

    // --------------------------------------------------------------------
    // Sending + enlistment
    // --------------------------------------------------------------------

    public static int send(ServerLevel level, VillageFaction faction, BlockPos from, BlockPos to,
                           int requestedMen, int minGarrison, String hostFactionId) {
        // Returns the number of men sent, so 0 means nothing left. A missing argument or a
        // non-positive request returns 0 before anything is raised.
        if (level == null || faction == null || from == null || to == null || requestedMen <= 0) return 0;
        if (VillageUnderAttack.isUnderAttack(level, faction.id, from)) return 0;

        // PartyMuster may return fewer men than requested, since minGarrison is passed in with the
        // request.
        List<AbstractRecruit> men = PartyMuster.raise(level, faction, from, requestedMen, minGarrison, false);
        if (men.isEmpty()) return 0;

        long now = level.m_46467_();
        // A null host makes the column march for its own faction rather than as a loan. Arrival is
        // planned at now plus travelTicks.
        TroopColumnData.Column column = new TroopColumnData.Column(
                UUID.randomUUID(), faction.id, hostFactionId == null ? faction.id : hostFactionId, from, to,
                now, now + travelTicks(from, to));
        column.party.enlist(men);

        // Provision the party for the trip, scaled to the route. If the faction cannot
        // feed the force, the column is not sent at all.
        double routeBlocks = Math.sqrt(from.m_123331_(to));
        // The route length is the straight-line distance, the square root of the squared distance.
        // It is passed to provisioning along with the factor 1.15.
        if (!MarchingProvisions.provision(
                level, faction, column.party, routeBlocks, 1.15)) {
            // Hand the raised men back to the garrison they came from.
            PartyMuster.disband(level, faction, from, List.copyOf(column.party.paper));
            column.party.paper.clear();
            return 0;
        }

        // The column is registered only after provisioning succeeds, so a failed send leaves the
        // saved data untouched.
        TroopColumnData data = TroopColumnData.get(level);
        data.columns.add(column);
        data.m_77762_();
        return men.size();
    }

    /**
     * Builds a column around men who are already raised, without mustering. It returns men.size()
     * whatever provisioning manages to supply.
     */
    public static int sendExisting(ServerLevel level, VillageFaction owner, BlockPos from, BlockPos to,
                                   List<AbstractRecruit> men, String hostFactionId) {
        if (level == null || owner == null || from == null || to == null) return 0;
        if (men == null || men.isEmpty()) return 0;
        long now = level.m_46467_();
        TroopColumnData.Column column = new TroopColumnData.Column(
                UUID.randomUUID(), owner.id, hostFactionId == null ? owner.id : hostFactionId, from, to,
                now, now + travelTicks(from, to));
        column.party.enlist(men);
        MarchingProvisions.provision(    // an existing detachment marches even if
                level, owner, column.party, Math.sqrt(from.m_123331_(to)), 1.15); // provisioning falls short
        TroopColumnData data = TroopColumnData.get(level);
        data.columns.add(column);
        data.m_77762_();
        return men.size();
    }

    /**
     * Worked examples: a 1000-block route gives 1000 / 0.14 = 7142.86, which rounds to 7143 ticks.
     * A 3-block route gives about 21 ticks and is raised to the 40-tick floor.
     */
    private static int travelTicks(BlockPos from, BlockPos to) {
        double blocks = Math.sqrt(from.m_123331_(to));
        return (int) Math.max(40L, Math.round(blocks / BLOCKS_PER_TICK));
    }

    // --------------------------------------------------------------------
    // The tick
    // --------------------------------------------------------------------

    public static void tick(ServerLevel level) {
        if (level == null) return;
        TroopColumnData data = TroopColumnData.get(level);
        if (data.columns.isEmpty()) return;

        long now = level.m_46467_();
        // Merging runs first, so absorbed columns are gone before the per-column pass.
        boolean dirty = mergeNearbyColumns(level, data, now);

        // The loop runs over a copy because its body removes columns from data.columns.
        for (TroopColumnData.Column c : List.copyOf(data.columns)) {
            if (c.party.wipedOut(level)) {
                data.columns.remove(c); dirty = true; continue;
            }

            // When the destination no longer exists, the column is first sent to its faction's
            // nearest remaining destination. Only if there is none are the bodies released and the
            // column dropped.
            if (!VillageTravelDestination.exists(c.destination)) {
                if (rerouteDestroyedDestination(level, c, now)) { dirty = true; continue; }
                releaseOrphanedColumn(level, c);
                data.columns.remove(c);
                dirty = true;
                continue;
            }

            // Arrival needs both the planned tick and physicallyArrived. A column with men on the
            // ground keeps going past arriveTick until they are within 12 blocks of the
            // destination.
            if (now >= c.arriveTick && physicallyArrived(level, c)) {
                arrive(level, c);
                data.columns.remove(c);
                dirty = true;
                continue;
            }

            // physicalPos follows the standing commander while one exists.
            BlockPos real = standingPosition(level, c);
            if (real != null && !real.equals(c.physicalPos)) { c.physicalPos = real; dirty = true; }

            // c.at(now) is the planned position along the route. onTheGround lifts it to the
            // surface only where the chunk is loaded.
            BlockPos where = onTheGround(level, c.at(now));
            if (recoverMissingStanding(level, c, where)) dirty = true;
            // Provisions are eaten in proportion to route progress, and only while the
            // column is outside player simulation range.
            double progress = c.physicalPos == null ? c.progress(now) : routeProgress(c, where);
            // provisionProgress only ever rises. Example: on a 500-block route, progress moving
            // from 0.20 to 0.30 consumes 500 × 0.10 = 50 blocks' worth.
            double delta = Math.max(0.0, progress - c.provisionProgress);
            if (delta > 0.0) {
                // Inside player simulation range the progress is still recorded, but nothing is
                // eaten.
                if (!PlayerSimulationRange.contains(level, where)) {
                    c.party.consumeAbstractDistance(
                            Math.sqrt(c.origin.m_123331_(c.destination)) * delta);
                }
                c.provisionProgress = progress; dirty = true;
            }

            // Once the party joins a battle it is handed over there, and the column ends.
            if (BattleJoin.joinIfPassing(level, c.party, c.factionID, where)) {
                data.columns.remove(c);
                dirty = true;
                continue;
            }

            // The reveal radius is passed to presenceTick, and every body that presenceTick passes
            // to the callback is tagged with this column's id.
            double reveal = VRConfig.COMMON.TROOP_COLUMN_REVEAL_RADIUS.get();
            boolean wasPhysical = c.party.isMaterialised();
            if (c.party.presenceTick(level, where, reveal, body -> mark(body, c))) dirty = true;
            // Going back to the abstract state clears physicalPos, so progress falls back to the
            // clock.
            if (wasPhysical && !c.party.isMaterialised()) { c.physicalPos = null; dirty = true; }
            if (c.party.isMaterialised()) march(level, c, c.destination);
        }

        // The saved data is marked dirty at most once per tick, after all columns are handled.
        if (dirty) data.m_77762_();
    }

    /**
     * The column restarts from the commander's position, or from its planned position when no
     * commander stands, towards the nearest destination of its own faction. It stops being a loan,
     * its timing and provision progress reset, and the recall flag clears. Returns false, changing
     * nothing, when the faction has no destination.
     */
    private static boolean rerouteDestroyedDestination(ServerLevel level, TroopColumnData.Column column,
            long now) {
        BlockPos standing = standingPosition(level, column);
        BlockPos from = standing == null ? column.at(now) : standing;
        BlockPos home = VillageTravelDestination.nearest(column.factionID, from);
        if (home == null) return false;

        column.hostFactionID = column.factionID;
        column.origin = from;
        column.destination = home;
        column.departTick = now;
        column.arriveTick = now + travelTicks(from, home);
        column.provisionProgress = 0.0;
        column.recalled = false;
        column.physicalPos = standing; // current commander position, if any
        return true;
    }

    private static void releaseOrphanedColumn(ServerLevel level, TroopColumnData.Column column) {
        // Unloaded soldiers yield null, which demobilise ignores. Then both party lists and the
        // provisions are emptied.
        for (UUID id : List.copyOf(column.party.standing)) demobilise(level.m_8791_(id));
        column.party.standing.clear();
        column.party.paper.clear();
        column.party.provisions = 0;
    }

    /**
     * Null when the party has no standing commander.
     */
    private static BlockPos standingPosition(ServerLevel level, TroopColumnData.Column column) {
        AbstractRecruitEntity commander =
                column.party.standingCommander(level);
        return commander == null ? null : commander.m_20183_();
    }

    /**
     * Projects where onto the origin-to-destination line in X and Z only. Example: origin (0,0),
     * destination (100,0) and x=30 give 0.3, while x=-10 is clamped to 0. A zero-length route
     * counts as complete and returns 1.0.
     */
    private static double routeProgress(TroopColumnData.Column column, BlockPos where) {
        double dx = column.destination.m_123341_() - column.origin.m_123341_();
        double dz = column.destination.m_123343_() - column.origin.m_123343_();
        double denom = dx * dx + dz * dz;
        if (denom <= 0.0) return 1.0;
        double t = (((where.m_123341_() - column.origin.m_123341_()) * dx)
                + ((where.m_123343_() - column.origin.m_123343_()) * dz)) / denom;
        return Math.max(0.0, Math.min(1.0, t));
    }

    private static boolean recoverMissingStanding(ServerLevel level, TroopColumnData.Column column,
                                                  BlockPos where) {
        // Checks run only while the planned position is loaded, so soldiers in unloaded chunks do
        // not build up misses.
        if (column.party.standing.isEmpty() || !level.m_143340_(where)) return false;
        boolean changed = false;
        for (UUID id : List.copyOf(column.party.standing)) {
            Entity entity = level.m_8791_(id);
            if (entity != null) { MISSING_STANDING_PASSES.remove(id); continue; }
            int misses = MISSING_STANDING_PASSES.merge(id, 1, Integer::sum);
            if (misses < MISSING_STANDING_RECOVERY_PASSES) continue;
            // The replacement is an empty conscript; for a loan it is also marked as lent by the
            // owning faction.
            AbstractRecruit replacement = AbstractRecruit.conscript(List.of());
            if (column.isLoan()) replacement = replacement.lentBy(column.factionID);
            if (column.party.recoverMissing(id, replacement)) {
                LogUtils.getLogger().warn(
                        "[VillageRecruits] Recovered missing troop-column soldier {} in column {} at {}",
                        id, column.id, where);
                changed = true;
            }
            // The counter is cleared after each attempt, whether or not recoverMissing accepted
            // the replacement.
            MISSING_STANDING_PASSES.remove(id);
        }
        return changed;
    }

    private static boolean physicallyArrived(ServerLevel level, TroopColumnData.Column column) {
        // An abstract column has no bodies to wait for and counts as arrived.
        if (!column.party.isMaterialised()) return true;
        double closeSq = 12.0 * 12.0;
        boolean sawLiving = false;
        for (UUID id : column.party.standing) {
            Entity entity = level.m_8791_(id);
            if (entity instanceof AbstractRecruitEntity recruit
                    && !recruit.m_21224_()) {
                sawLiving = true;
                // The limit is 12 blocks, or 144 when squared. Any living soldier beyond it holds
                // the whole column back. With no living soldier seen at all the result is false.
                if (recruit.m_20183_().m_123331_(column.destination) > closeSq) return false;
            }
        }
        return sawLiving;
    }

    /**
     * Columns whose planned positions lie within 24 blocks of each other (576 squared) merge if
     * compatible; a later one in the snapshot is absorbed into an earlier one. Removed columns are
     * tracked by object identity.
     */
    private static boolean mergeNearbyColumns(ServerLevel level, TroopColumnData data, long now) {
        double mergeDistanceSq = 24.0 * 24.0;
        boolean changed = false;
        List<TroopColumnData.Column> snapshot = List.copyOf(data.columns);
        Set<TroopColumnData.Column> removed =
                Collections.newSetFromMap(new IdentityHashMap<>());
        for (int i = 0; i < snapshot.size(); i++) {
            TroopColumnData.Column into = snapshot.get(i);
            // A column already absorbed this pass cannot absorb others.
            if (removed.contains(into) || !data.columns.contains(into)) continue;
            BlockPos a = into.at(now);
            for (int j = i + 1; j < snapshot.size(); j++) {
                TroopColumnData.Column other = snapshot.get(j);
                if (removed.contains(other) || !compatible(into, other)
                        || a.m_123331_(other.at(now)) > mergeDistanceSq) continue;
                for (UUID id : other.party.standing) {
                    // Loaded bodies of the absorbed column are re-tagged with the surviving
                    // column's id, so isMarching still finds their column.
                    if (level.m_8791_(id) instanceof AbstractRecruitEntity recruit)
                        mark(recruit, into);
                }
                into.party.absorb(other.party);
                data.columns.remove(other);
                removed.add(other);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Merging needs the same faction, host, destination and recall state. A loan and a home march
     * to the same place therefore never combine.
     */
    private static boolean compatible(TroopColumnData.Column a, TroopColumnData.Column b) {
        return Objects.equals(a.factionID, b.factionID)
                && Objects.equals(a.hostFactionID, b.hostFactionID)
                && Objects.equals(a.destination, b.destination)
                && a.recalled == b.recalled;
    }

    private static BlockPos onTheGround(ServerLevel level, BlockPos where) {
        // An unloaded position keeps its Y unchanged; a loaded one takes the world-surface height
        // at its X and Z.
        if (!level.m_143340_(where)) return where;
        int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, where.m_123341_(), where.m_123343_());
        return new BlockPos(where.m_123341_(), y, where.m_123343_());
    }

    /**
     * Tags the body with its column and faction and sets the fake faction owner, which demobilise
     * later clears again.
     */
    private static void mark(AbstractRecruitEntity body, TroopColumnData.Column c) {
        body.getPersistentData().m_128379_(TAG_COLUMN, true);
        body.getPersistentData().m_128359_(TAG_COLUMN_ID, c.id.toString());
        body.getPersistentData().m_128359_("VillageFactionID", c.factionID);
        body.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
        body.setIsOwned(true);
        body.m_21530_();
    }

    /**
     * Checks the flag only, without looking for the column itself.
     */
    public static boolean isColumnMember(Entity e) {
        return e != null && e.getPersistentData().m_128471_(TAG_COLUMN);
    }

    /**
     * Confirms the tagged column still exists and clears stale tags. A missing id or an unknown
     * column demobilises the soldier, while a malformed id only unmarks it. With no level, the tag
     * alone decides.
     */
    public static boolean isMarching(ServerLevel level, Entity e) {
        if (e == null || !e.getPersistentData().m_128471_(TAG_COLUMN)) return false;
        if (level == null) return true;
        String id = e.getPersistentData().m_128461_(TAG_COLUMN_ID);
        if (id == null || id.isEmpty()) { demobilise(e); return false; }
        UUID want;
        try { want = UUID.fromString(id); }
        catch (IllegalArgumentException bad) { unmark(e); return false; }
        for (TroopColumnData.Column c : TroopColumnData.get(level).columns) {
            if (c.id.equals(want)) return true;
        }
        demobilise(e);
        return false;
    }

    /**
     * Also removes the stored march centre, so the next orderTheMarch sets it again.
     */
    public static void unmark(Entity e) {
        if (e == null) return;
        e.getPersistentData().m_128473_(TAG_COLUMN);
        e.getPersistentData().m_128473_(TAG_COLUMN_ID);
        e.getPersistentData().m_128473_(TAG_MARCH_READY);
        e.getPersistentData().m_128473_(TAG_MARCH_GAP);
        e.getPersistentData().m_128473_("VR_AttackCX");
        e.getPersistentData().m_128473_("VR_AttackCY");
        e.getPersistentData().m_128473_("VR_AttackCZ");
    }

    public static void demobilise(Entity e) {
        unmark(e);
        if (e instanceof AbstractRecruitEntity r) {
            // Clear the fake faction owner set by mark().
            try {
                // The owner is cleared only when it is the fake faction owner, so any other owner
                // is kept. Any Throwable from these calls is swallowed.
                if (!VillageFactionManager.FAKE_OWNER.equals(r.getOwnerUUID())) return;
                r.setOwnerUUID(Optional.empty());
                r.setIsOwned(false);
            } catch (Throwable ignored) {}
        }
    }

    private static void march(ServerLevel level, TroopColumnData.Column c, BlockPos where) {
        boolean walk = VRConfig.COMMON.TROOP_COLUMN_WALK.get();
        double leash = VRConfig.COMMON.TROOP_COLUMN_REVEAL_RADIUS.get();
        double leashSq = leash * leash;
        double slack = VRConfig.COMMON.TROOP_COLUMN_TELEPORT_SLACK.get();
        // The teleport slack scales the leash. For example, a leash of 32 and a slack of 2 give an
        // outer radius of 64 blocks (4096 squared).
        double slackSq = leashSq * slack * slack;

        for (UUID id : c.party.standing) {
            if (!(level.m_8791_(id) instanceof AbstractRecruitEntity r)) continue;
            // Dead soldiers and soldiers with a current target are left alone, so fights are not
            // broken off.
            if (r.m_21224_() || r.m_5448_() != null) continue;
            if (walk) orderTheMarch(r, where);

            double gap = r.m_20183_().m_123331_(where);
            // The previous gap is read before being overwritten. A missing tag reads as 0 and
            // counts as closing.
            double lastGap = r.getPersistentData().m_128459_(TAG_MARCH_GAP);
            r.getPersistentData().m_128347_(TAG_MARCH_GAP, gap);
            if (gap <= leashSq) continue;
            if (walk && gap <= slackSq) {
                boolean closing = lastGap <= 0.0 || gap < lastGap;
                // Between the leash and the slack radius, a soldier that is closing the distance
                // and still has a path is left to walk.
                if (closing && !r.m_21573_().m_26571_()) continue;
            }

            // Men on a troop boat or already in water are not checked for a water crossing.
            if (!TroopBoatTravel.isUsingTroopBoat(r) && !r.m_20069_()
                    && TroopBoatTravel.waterSeparates(level, r.m_20183_(), where)) {
                // A land marcher separated from the target by water is left where it is.
            }
        }
    }

    /**
     * The first call per soldier clears following, guarding, hold and move positions, mounting,
     * resting and fleeing, and stops navigation. The march-ready flag keeps this to once per
     * marking.
     */
    private static void orderTheMarch(AbstractRecruitEntity r, BlockPos where) {
        CompoundTag data = r.getPersistentData();
        if (!data.m_128471_(TAG_MARCH_READY)) {
            r.setIsFollowing(false);
            r.setFollowState(0);
            r.setProtectUUID(Optional.empty());
            r.clearHoldPos();
            r.clearMovePos();
            r.setShouldMount(false);
            r.setShouldRest(false);
            r.setFleeing(false);
            r.m_21573_().m_26573_();
            data.m_128379_(TAG_MARCH_READY, true);
        }
        // Make sure the soldier has the goals it needs to fight on arrival.
        AttackGoalEvents.ensureColumnGoals(r);
        // Only retarget when the stored march centre is missing or lies at least the
        // rally slack away from the current one.
        int slack = VRConfig.COMMON.TROOP_COLUMN_RALLY_SLACK.get();
        // Absent keys read as 0. Type 3 is the NBT int type, so the stored centre is reused only
        // when all three coordinates exist. Example: with a slack of 8, a stored centre 5 blocks
        // away gives 25 < 64 and is kept.
        BlockPos aimed = new BlockPos(data.m_128451_("VR_AttackCX"),
                data.m_128451_("VR_AttackCY"), data.m_128451_("VR_AttackCZ"));
        if (data.m_128425_("VR_AttackCX", 3) && data.m_128425_("VR_AttackCY", 3)
                && data.m_128425_("VR_AttackCZ", 3) && aimed.m_123331_(where) < (double) slack * slack) {
            return;
        }
        data.m_128405_("VR_AttackCX", where.m_123341_());
        data.m_128405_("VR_AttackCY", where.m_123342_());
        data.m_128405_("VR_AttackCZ", where.m_123343_());
    }

    private static void arrive(ServerLevel level, TroopColumnData.Column c) {
        // Demobilise the standing bodies before the party is dematerialised.
        for (UUID id : c.party.standing) demobilise(level.m_8791_(id));
        c.party.dematerialise(level);

        c.party.paper.replaceAll(AbstractRecruit::demobilised);
        // A loan is accounted to its host, and any other column to its own faction.
        String bookkeeper = c.isLoan() ? c.hostFactionID : c.factionID;
        String presentOwner = ownerAtDestination(level, c.destination);
        // Arriving at a destination held by a faction at war with the bookkeeper turns the column
        // into battle reinforcements.
        if (presentOwner != null && !presentOwner.equals(bookkeeper)
                && FactionTargeting.atWar(bookkeeper, presentOwner)) {
            if (c.isLoan()) {
                // Loaned men are tagged as lent by their owner before the battle takes them.
                c.party.paper.replaceAll(man -> man.lentBy(c.factionID));
            }
            if (BattleManager.receiveArrivingColumn(
                    level, bookkeeper, c.origin, c.destination, List.copyOf(c.party.paper))) {
                c.party.paper.clear();
                return;
            }
            goHomeOrRelease(level, c); return;
        }

        VillageFaction host = VillageFactionManager.getFaction(bookkeeper);
        if (host == null) { goHomeOrRelease(level, c); return; }

        // A recalled loan marches home instead of garrisoning at the destination.
        if (c.recalled && c.isLoan()) {
            VillageFaction owner = VillageFactionManager.getFaction(c.factionID);
            BlockPos home = nearestCenterOf(owner, c.destination);
            if (owner != null && home != null) {
                // The recalled loan becomes a new column heading from the destination to the
                // owner's centre nearest it. It is added now and advanced from the next tick.
                TroopColumnData.Column back = new TroopColumnData.Column(
                        UUID.randomUUID(), c.factionID, c.factionID, c.destination, home,
                        level.m_46467_(), level.m_46467_()
                                + travelTicks(c.destination, home));
                back.party.enlist(List.copyOf(c.party.paper));
                back.party.provisions = c.party.provisions; // provisions travel with the party
                c.party.provisions = 0;
                c.party.paper.clear();
                TroopColumnData.get(level).columns.add(back);
                return;
            }
            // No home centre to return to: fall through and garrison them at the destination.
        }

        // Leftover provisions go to the host before the men are filed.
        MarchingProvisions.refund(level, host, c.party);

        // With no contest at the destination the defender is the empty string.
        String contestDef = Optional.ofNullable(SiegeWatch.contestAt(c.destination))
                .map(contest -> contest.defenderFactionId).orElse("");
        if (Allies.isSelfOrAlly(bookkeeper, contestDef)) {
            SiegeWatch.announceReinforcement(
                    level, c.destination, bookkeeper, c.party.paper.size());
        }
        int filedCount = 0;
        for (AbstractRecruit man : c.party.paper) {
            AbstractRecruit filed = c.isLoan() ? man.lentBy(c.factionID) : man.released();
            // Filing stops at the first refusal, so the filed men are always a prefix of the list.
            if (!host.addAbstractRecruit(c.destination, filed)) break;
            filedCount++;
        }
        // Only that filed prefix is removed. Example: of 10 men, if the garrison takes 6, the last
        // 4 remain.
        c.party.paper.subList(0, filedCount).clear();
        if (!c.party.paper.isEmpty()) {
            // The men the garrison had no room for go back to their own village nearest the start.
            VillageFaction owner = VillageFactionManager.getFaction(c.factionID);
            // Men the garrison refused are disbanded at the owner's centre nearest the column's
            // origin.
            PartyMuster.disband(level, owner, nearestCenterOf(owner, c.origin), c.party.paper);
            c.party.paper.clear();
        }
        VillageFactionSaveData.get(level).m_77762_();
    }

    /**
     * Men are disbanded at the owner's centre nearest the destination. With no owner or no centre
     * they are simply dropped when the list is cleared.
     */
    private static void goHomeOrRelease(ServerLevel level, TroopColumnData.Column c) {
        VillageFaction owner = VillageFactionManager.getFaction(c.factionID);
        BlockPos home = owner == null ? null : nearestCenterOf(owner, c.destination);
        if (owner != null && home != null) {
            PartyMuster.disband(level, owner, home, c.party.paper);
        }
        c.party.paper.clear();
    }

    /**
     * Returns the centre closest by squared distance, or null when there is no faction or no
     * centre.
     */
    private static BlockPos nearestCenterOf(VillageFaction f, BlockPos near) {
        if (f == null) return null;
        BlockPos best = null; double bestDist = Double.MAX_VALUE;
        for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(f)) {
            if (center == null) continue;
            double d = center.m_123331_(near);
            if (d < bestDist) { bestDist = d; best = center; }
        }
        return best;
    }


    private static String ownerAtDestination(ServerLevel level, BlockPos destination) {
        if (level == null || destination == null) return null;
        // The chunk X is packed in the high 32 bits and the chunk Z in the low 32. The shift
        // floors negative values: x=100, z=-20 gives chunk (6, -2).
        long chunkKey = ((long) (destination.m_123341_() >> 4) << 32)
                | ((destination.m_123343_() >> 4) & 0xffffffffL);
        String claimed = VillageClaimIntegration.claimedChunkOwners(level).get(chunkKey);
        if (claimed != null && !claimed.isEmpty()) return claimed;
        // If the chunk is not claimed, the owner of any village centre standing in the same chunk
        // is used.
        for (var entry : VillageCenterOwnershipData.get(level).getAll().entrySet()) {
            BlockPos c = entry.getKey();
            if (c == null) continue;
            if ((c.m_123341_() >> 4) == (destination.m_123341_() >> 4)
                    && (c.m_123343_() >> 4) == (destination.m_123343_() >> 4)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Marks loans of the faction, optionally only those lent to one host, as recalled and counts
     * the newly marked. The return home happens at arrival.
     */
    public static int recall(ServerLevel level, String factionId, String hostId) {
        if (level == null || factionId == null) return 0;
        TroopColumnData data = TroopColumnData.get(level);
        int marked = 0;
        for (TroopColumnData.Column c : data.columns) {
            if (factionId.equals(c.factionID) && c.isLoan() && !c.recalled
                    && (hostId == null || hostId.equals(c.hostFactionID))) {
                c.recalled = true;
                marked++;
            }
        }
        if (marked > 0) data.m_77762_();
        return marked;
    }

    public static List<TroopColumnData.Column> all(ServerLevel level) {
        // Returns the saved data's own list rather than a copy.
        return level == null ? List.of() : TroopColumnData.get(level).columns;
    }
}
