// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.navigation.PathNavigation: no pathfinding here. It
// records where the mob is sent and, on each tick, walks the mob a step (its movement speed times the speed asked
// for) straight across towards it, as far as blocks let it, its height left to its own movement (gravity,
// climbing; it jumps when the point is higher just ahead); once within a step of it, or half a block across, it is
// set there and the trip is done (sent to an entity, it goes where the entity stood then). With no pathfinder to
// find a way round or up, a mob that has come no nearer for a second goes the rest of the trip in steps straight at
// the point, through blocks.
// A point further below the mob than its getMaxFallDistance is out of reach.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob f_26494_;
    private Vec3 target;
    private double speedModifier;
    private Path path;
    /** The nearest the mob has come to the target, and the ticks since it came nearer. */
    private double nearest;
    private int noNearer;
    private boolean straight;

    public PathNavigation(Mob mob) {
        this.f_26494_ = mob;
    }

    /** moveTo a point: true when the mob is sent there. */
    public boolean m_26519_(double x, double y, double z, double speed) {
        return start(new Vec3(x, y, z), speed);
    }

    /** moveTo an entity: to where it stands now (the path is not made again as it moves). */
    public boolean m_5624_(Entity entity, double speed) {
        return start(entity.m_20182_(), speed);
    }

    /** createPath to a block: the straight line of blocks to it. */
    public Path m_7864_(BlockPos pos, int accuracy) { return line(f_26494_.m_20183_(), pos); }

    /** createPath to an entity */
    public Path m_6570_(Entity entity, int accuracy) { return line(f_26494_.m_20183_(), entity.m_20183_()); }

    /** moveTo a path: heads for its end. */
    public boolean m_26536_(Path path, double speed) {
        if (path == null) return false;
        boolean started = start(Vec3.m_82539_(path.target()), speed);
        this.path = path;
        return started;
    }

    /** isDone */
    public boolean m_26571_() { return target == null; }

    /** stop */
    public void m_26573_() {
        this.target = null;
        this.path = null;
    }

    /** getPath */
    public Path m_26570_() { return path; }

    /** getTargetPos: where the mob is going, or null. */
    public BlockPos m_26567_() { return target == null ? null : BlockPos.m_274561_(target.f_82479_, target.f_82480_, target.f_82481_); }

    /** tick: one step towards the target. */
    public void m_7638_() {
        if (target == null) return;
        Vec3 from = f_26494_.m_20182_();
        Vec3 to = target.m_82546_(from);
        double dist = Math.sqrt(to.m_82556_());
        double step = f_26494_.m_21133_(Attributes.f_22279_) * speedModifier;
        double across = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
        if (dist <= Math.max(step, 0.5) || across <= 0.5) {
            f_26494_.m_6034_(target.f_82479_, target.f_82480_, target.f_82481_);
            m_26573_();
            return;
        }
        f_26494_.m_146922_((float) (Math.toDegrees(Math.atan2(to.f_82481_, to.f_82479_)) - 90.0));
        if (dist < nearest - 0.01) {
            nearest = dist;
            noNearer = 0;
        } else if (++noNearer > 20) {
            straight = true;
        }
        if (straight) {
            Vec3 next = from.m_82549_(to.m_82490_(step / dist));
            f_26494_.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
            return;
        }
        double part = Math.min(step, across) / across;
        f_26494_.move(new Vec3(to.f_82479_ * part, 0.0, to.f_82481_ * part));
        // As the move control does: a point higher than a step up and less than a block across is jumped to.
        if (to.f_82480_ > f_26494_.m_274421_() && across < 1.0) f_26494_.m_21569_().m_24901_();
    }

    private boolean start(Vec3 to, double speed) {
        if (to == null || f_26494_.m_9236_() == null) return false;
        // No pathfinder finds a way down here: a point further below than the mob may fall is out of reach.
        if (f_26494_.m_20186_() - to.f_82480_ > f_26494_.m_6056_()) return false;
        // Sent again to the same point, the trip goes on (and so does its count of ticks without progress).
        if (!to.equals(this.target)) {
            this.nearest = Double.MAX_VALUE;
            this.noNearer = 0;
            this.straight = false;
        }
        this.target = to;
        this.speedModifier = speed;
        this.path = line(f_26494_.m_20183_(), BlockPos.m_274561_(to.f_82479_, to.f_82480_, to.f_82481_));
        return true;
    }

    private static Path line(BlockPos from, BlockPos to) {
        List<BlockPos> nodes = new ArrayList<>();
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(from.m_123331_(to))));
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            BlockPos p = new BlockPos((int) Math.round(from.m_123341_() + (to.m_123341_() - from.m_123341_()) * t),
                    (int) Math.round(from.m_123342_() + (to.m_123342_() - from.m_123342_()) * t),
                    (int) Math.round(from.m_123343_() + (to.m_123343_() - from.m_123343_()) * t));
            if (nodes.isEmpty() || !nodes.get(nodes.size() - 1).equals(p)) nodes.add(p);
        }
        return new Path(nodes, to, true);
    }
}
