package com.example.villagerecruits.food;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Finds which enemies threaten a recruit, and whether a given spot is out of
 * their line of sight.
 */
public final class FoodCover {

    /** At most this many shooters are considered, the nearest ones. */
    private static final int MAX_SHOOTERS = 4;

    /**
     * How recently the last attacker must have hit the recruit for it to still
     * count as a threat.
     */
    private static final int HURT_MEMORY_TICKS = 100;

    private FoodCover() {
    }

    /**
     * The enemies we are currently being shot or hit by. Bounded: at most
     * {@link #MAX_SHOOTERS} entries; when there are more, the nearest ones are
     * kept, nearest first.
     */
    public static List<LivingEntity> shootersAt(ServerLevel level, AbstractRecruitEntity recruit) {
        double range = VRConfig.COMMON.FOOD_COVER_RANGE.get();
        AABB box = recruit.m_20191_().m_82400_(range);

        List<LivingEntity> found = new ArrayList<>();
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box,
                o -> o != recruit && o.m_6084_())) {
            if (!isThreat(recruit, e)) {
                continue;
            }
            found.add(e);
        }

        if (found.size() > MAX_SHOOTERS) {
            found.sort(Comparator.comparingDouble(recruit::m_20280_));
            return new ArrayList<>(found.subList(0, MAX_SHOOTERS));
        }
        return found;
    }

    /**
     * Is this entity a threat worth escaping right now?
     *
     * <p>The last attacker counts if it hit within {@link #HURT_MEMORY_TICKS}.
     * Otherwise it must be hostile ({@link #isHostile}, which excludes
     * creative/spectator players) and either a player, or a ranged mob that is
     * targeting the recruit.
     */
    private static boolean isThreat(AbstractRecruitEntity recruit, LivingEntity other) {
        LivingEntity last = recruit.m_21188_();
        if (last == other
                && recruit.m_21213_() > 0
                && recruit.f_19797_ - recruit.m_21213_() < HURT_MEMORY_TICKS) {
            return true;
        }
        if (!isHostile(recruit, other)) {
            return false;
        }
        if (other instanceof Player) {
            // A hostile survival player within cover range is threat enough.
            return true;
        }
        if (other instanceof Mob mob) {
            // Not targeting us => not shooting us.
            if (mob.m_5448_() != recruit) {
                return false;
            }
            return isRanged(mob);
        }
        return false;
    }

    private static boolean isHostile(AbstractRecruitEntity recruit, LivingEntity other) {
        if (other instanceof Player p && (p.m_7500_() || p.m_5833_())) {
            return false;
        }
        return FactionTargeting.isEnemy(recruit, other);
    }

    /**
     * Does this creature shoot at range? A recruit set to ranged counts, as does
     * anything holding a bow or crossbow in either hand.
     */
    private static boolean isRanged(Mob mob) {
        if (mob instanceof AbstractRecruitEntity r && r.getShouldRanged()) {
            return true;
        }
        return isBow(mob.m_21205_()) || isBow(mob.m_21206_());
    }

    private static boolean isBow(ItemStack stack) {
        return !stack.m_41619_()
                && (stack.m_41720_() instanceof BowItem || stack.m_41720_() instanceof CrossbowItem);
    }

    /**
     * Does this spot break the line of sight from every one of these shooters?
     * Checked against head height at the spot.
     */
    public static boolean outOfSight(ServerLevel level, Vec3 spot, List<LivingEntity> shooters) {
        if (shooters.isEmpty()) {
            return true;
        }
        Vec3 head = spot.m_82520_(0, 1.6, 0);
        for (LivingEntity shooter : shooters) {
            if (!blocked(level, shooter.m_146892_(), head, shooter)) {
                return false;
            }
        }
        return true;
    }

    /** Is a collision block in the way? */
    private static boolean blocked(ServerLevel level, Vec3 from, Vec3 to, LivingEntity shooter) {
        HitResult hit = level.m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
        return hit.m_6662_() != HitResult.Type.MISS;
    }
}
