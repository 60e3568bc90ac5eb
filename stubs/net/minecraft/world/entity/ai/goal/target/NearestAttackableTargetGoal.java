// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal: a mob with no
// target takes the nearest living entity of the kind within 16 blocks that it can attack, that the selector picks and
// (if it must see it) that it sees, through setTarget, whose Forge event may refuse it: then it tries the next nearest.
// It keeps the target while it lives, within that range and still picked, and lets it go when it stops.
package net.minecraft.world.entity.ai.goal.target;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    /** Blocks within which a target is taken and kept (the follow range). */
    private static final double RANGE = 16.0D;

    private final Mob mob;
    private final Class<T> type;
    private final boolean mustSee;
    private final Predicate<LivingEntity> selector;
    private List<T> found = new ArrayList<>();

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee, Predicate<LivingEntity> selector) {
        this.mob = mob;
        this.type = type;
        this.mustSee = mustSee;
        this.selector = selector;
        this.m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }

    private boolean fits(LivingEntity e) {
        return e != mob && mob.m_6779_(e) && mob.m_20280_(e) <= RANGE * RANGE && (selector == null || selector.test(e));
    }

    public boolean m_8036_() {
        if (mob.m_5448_() != null) return false;
        found = mob.m_9236_().m_6443_(type, mob.m_20191_().m_82400_(RANGE),
                e -> fits(e) && (!mustSee || mob.m_21574_().m_148306_(e)));
        found.sort(Comparator.comparingDouble(mob::m_20280_));
        return !found.isEmpty();
    }

    public void m_8056_() {
        for (T e : found) {
            mob.m_6710_(e);
            if (mob.m_5448_() == e) break;
        }
        found = new ArrayList<>();
    }

    public boolean m_8045_() {
        LivingEntity target = mob.m_5448_();
        return target != null && target.m_6084_() && fits(target);
    }

    public void m_8041_() {
        if (mob.m_5448_() != null) mob.m_6710_(null);
    }
}
