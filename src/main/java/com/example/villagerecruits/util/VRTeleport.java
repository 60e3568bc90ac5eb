package com.example.villagerecruits.util;

import com.example.villagerecruits.sleep.RecruitSleep;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Hard teleports for recruits and players.
 *
 * Non-player moves into a destination whose entities aren't loaded yet hold
 * the chunk with a ticket and, when deferrable, are queued until it is ready
 * or a deadline passes. A move that would leave the entity untracked is
 * reverted when allowed.
 */
public final class VRTeleport {
    private static final Logger LOG = LogUtils.getLogger();
    private static final double RELATIVE_MOVE_RANGE = 8.0D;

    private static final int ARRIVAL_WAIT_TICKS = 100;
    private static final int ARRIVAL_TICKET_LIFESPAN = ARRIVAL_WAIT_TICKS + 40;
    private static final int ARRIVAL_TICKET_DISTANCE = 3;

    private static final class Arrival {
        final ServerLevel level;
        final UUID id;
        final double x, y, z;
        final long deadline;

        Arrival(ServerLevel level, UUID id,
                double x, double y, double z, long deadline) {
            this.level = level;
            this.id = id;
            this.x = x;
            this.y = y;
            this.z = z;
            this.deadline = deadline;
        }
    }

    private static final TicketType<ChunkPos> VR_ARRIVAL =
            TicketType.m_9465_("village_recruits_arrival",
                    Comparator.comparingLong(ChunkPos::m_45588_),
                    ARRIVAL_TICKET_LIFESPAN);

    private static final List<Arrival> WAITING = new ArrayList<>();
    private static final int GHOST_WARN_CAP = 20;
    private static int ghostWarnings = 0;

    private VRTeleport() {
    }

    /**
     * Wakes the entity, drops mount and passengers, and moves it; for
     * non-players whose destination isn't ready the move is queued and done
     * later by {@link #tickPending}. ServerPlayers are never deferred.
     */
    public static void hardTeleport(ServerLevel level, Entity e,
                                    double x, double y, double z) {
        RecruitSleep.wake(e);
        teleport(level, e, x, y, z, true);
    }

    /**
     * Immediate path: the destination may be held loaded, but the move is
     * never deferred.
     */
    public static void hardTeleportNow(ServerLevel level, Entity e,
                                       double x, double y, double z) {
        teleport(level, e, x, y, z, false);
    }

    private static void teleport(ServerLevel level, Entity e,
                                 double x, double y, double z, boolean deferrable) {
        if (e == null) return;

        // Dismount and drop passengers before moving.
        if (e.m_20159_()) e.m_8127_();
        if (e.m_20160_())   e.m_20153_();

        if (level != null && !(e instanceof ServerPlayer) && !destinationReady(level, x, z)) {
            holdArrival(level, x, z);
            if (deferrable) {
                // Keep the current chunk loaded as well, and move once the
                // destination is ready.
                holdArrival(level, e.m_20185_(), e.m_20189_());
                queueArrival(level, e, x, y, z);
                return;
            }
        }
        move(level, e, x, y, z, deferrable);
    }

    private static boolean destinationReady(ServerLevel level, double x, double z) {
        try {
            return level.m_143340_(BlockPos.m_274561_(x, 0.0, z));
        } catch (Throwable t) {
            return true;
        }
    }

    private static void holdArrival(ServerLevel level, double x, double z) {
        try {
            ChunkPos cp = new ChunkPos(BlockPos.m_274561_(x, 0.0, z));
            level.m_7726_().m_8387_(
                    VR_ARRIVAL, cp, ARRIVAL_TICKET_DISTANCE, cp);
        } catch (Throwable ignored) {
        }
    }

    private static void move(ServerLevel level, Entity e,
                             double x, double y, double z, boolean allowRevert) {
        double fromX = e.m_20185_();
        double fromY = e.m_20186_();
        double fromZ = e.m_20189_();
        boolean wasVisible = (level == null) || isVisible(level, e);

        y = bodyClearY(level, x, y, z);

        e.m_6021_(x, y, z);
        e.m_20256_(Vec3.f_82478_);
        e.f_19812_ = true;

        if (level != null && wasVisible && !isVisible(level, e)) {
            warnGhost(e, x, y, z);
            if (allowRevert) {
                e.m_6021_(fromX, fromY, fromZ);
                e.m_20256_(Vec3.f_82478_);
                e.f_19812_ = true;
                forceSync(level, e);
                return;
            }
        }

        // A long jump: push the new position to clients and re-add the
        // entity to tracking.
        if (beyondRelativeRange(fromX, fromY, fromZ,
                e.m_20185_(), e.m_20186_(), e.m_20189_())) {
            forceSync(level, e);
            retrack(level, e);
        }
    }

    private static void retrack(ServerLevel level, Entity e) {
        if (level == null || e == null || e instanceof ServerPlayer || e.m_213877_()) return;
        try {
            ServerChunkCache scc = level.m_7726_();
            scc.m_8443_(e);
            scc.m_8463_(e);
        } catch (Throwable ignored) {}
    }

    private static boolean isVisible(ServerLevel level, Entity e) {
        try {
            return e.m_213877_() || level.m_6815_(e.m_19879_()) != null;
        } catch (Throwable t) {
            return true;
        }
    }

    private static boolean beyondRelativeRange(double fromX, double fromY, double fromZ,
                                               double toX, double toY, double toZ) {
        return Math.abs(toX - fromX) >= RELATIVE_MOVE_RANGE
                || Math.abs(toY - fromY) >= RELATIVE_MOVE_RANGE
                || Math.abs(toZ - fromZ) >= RELATIVE_MOVE_RANGE;
    }

    private static void queueArrival(ServerLevel level, Entity e,
                                     double x, double y, double z) {
        UUID id = e.m_20148_();
        WAITING.removeIf(pending -> pending.level == level && pending.id.equals(id));
        WAITING.add(new Arrival(level, id, x, y, z,
                level.m_46467_() + ARRIVAL_WAIT_TICKS));
    }

    public static void tickPending(ServerLevel level) {
        if (WAITING.isEmpty() || level == null) return;
        long now = level.m_46467_();
        Iterator<Arrival> it = WAITING.iterator();
        while (it.hasNext()) {
            Arrival a = it.next();
            if (a.level != level) continue;
            Entity e = level.m_8791_(a.id);
            if (e == null || !e.m_6084_()) {
                if (now >= a.deadline) {
                    it.remove();
                    if (ghostWarnings < GHOST_WARN_CAP) {
                        ghostWarnings++;
                        LOG.warn("[village_recruits] pending teleport abandoned: "
                                + "{} never came back into a loaded chunk before the "
                                + "deadline; it stays where it was", a.id);
                    }
                }
                continue;
            }
            if (destinationReady(level, a.x, a.z) || now >= a.deadline) {
                it.remove();
                move(level, e, a.x, a.y, a.z, true);
            }
        }
    }

    public static void reset() {
        WAITING.clear();
        ghostWarnings = 0;
    }

    private static void warnGhost(Entity e, double x, double y, double z) {
        if (ghostWarnings >= GHOST_WARN_CAP) return;
        ghostWarnings++;
        LOG.warn("[village_recruits] teleport cancelled: {} would have gone invisible "
                + "(destination {} {} {} left it untracked); put back where it started",
                e.m_6095_().m_20675_(), (int) x, (int) y, (int) z);
    }

    // ── ServerPlayer teleport ───────────────────────────────────────────────

    /** Highest lift, in blocks, bodyClearY will apply to reach a body-clear
     * spot; beyond it the requested height is kept. */
    private static final int MAX_LIFT = 8;

    /**
     * Dismounts the player, lifts the target to a body-clear spot when one is
     * close above, and teleports keeping the player's rotation.
     */
    public static void teleportPlayer(ServerLevel level, ServerPlayer p,
                                      double x, double y, double z) {
        if (p == null || level == null) return;
        if (p.m_20159_()) p.m_8127_();
        if (p.m_20160_())   p.m_20153_();
        double safeY = bodyClearY(level, x, y, z);
        p.m_8999_(level, x, safeY, z, p.m_146908_(), p.m_146909_());
        p.m_20256_(Vec3.f_82478_);
    }

    /**
     * The requested y when feet and head there are clear; otherwise the first
     * body-clear y above it, if at most MAX_LIFT blocks up. Falls back to the
     * requested y on anything else, including errors.
     */
    private static double bodyClearY(ServerLevel level, double x, double y, double z) {
        if (level == null) return y;
        try {
            int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z);
            int by = Mth.m_14107_(y);
            BlockPos feet = new BlockPos(bx, by, bz);
            if (VRSpawn.isBodyClear(level, feet)) return y;
            BlockPos clear = VRSpawn.firstBodyClearAtOrAbove(level, bx, by, bz);
            if (clear == null) return y;
            // Too far above: keep the requested spot.
            if (clear.m_123342_() - by > MAX_LIFT) return y;
            return clear.m_123342_();
        } catch (Throwable t) {
            return y;
        }
    }

    public static void forceSync(ServerLevel level, Entity e) {
        if (level == null || e == null) return;
        ServerChunkCache scc = level.m_7726_();
        scc.m_8394_(e, new ClientboundTeleportEntityPacket(e));
    }
}
