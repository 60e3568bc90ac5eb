package com.example.villagerecruits.food;

import com.example.villagerecruits.battles.SiegeWatch;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.VillagePopulationLedger;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.config.RecruitsServerConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Walks a low-health recruit out of the fight and lets him eat once two rules hold:
 * <ul>
 *   <li>his threat is at least {@code FOOD_RETREAT_DISTANCE} away, and</li>
 *   <li>no known shooter has a line of sight to him.</li>
 * </ul>
 *
 * While too close he runs away from the threat; while far enough but still seen he looks for a
 * spot out of every shooter's sight. If that keeps failing, he shelters behind an allied guard,
 * runs to an online home village, or joins an offline one; failing all of those, the retreat
 * ends unsuccessfully.
 */
public class FoodRetreatGoal extends Goal {

    private final AbstractRecruitEntity recruit;
    private int eatCooldown;
    private int repathCooldown;
    private List<LivingEntity> shooters = List.of();
    private int shooterCooldown;
    private int coverFailures;
    /** The ally we shelter behind; while set, the walking branches below shut off entirely. */
    private AbstractRecruitEntity guard;
    /** Health at the previous shelter tick, to tell whether we were hurt since. */
    private float healthAtShelter;

    private static final int EAT_INTERVAL = 20;
    private static final int REPATH_INTERVAL = 10;
    private static final int SHOOTER_INTERVAL = 20;
    /** Random samples to try per search before we accept the ground here offers no cover. */
    private static final int COVER_TRIES = 3;
    private static final int FLEE_SEARCH_H = 16;
    private static final int FLEE_SEARCH_V = 7;
    /** Ticks into the retreat before a threat within the cornered distance ends it. */
    private static final int CORNERED_GRACE = 20;

    public FoodRetreatGoal(AbstractRecruitEntity recruit) {
        this.recruit = recruit;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (recruit.m_9236_().m_5776_()) {
            return false;
        }
        long now = recruit.m_9236_().m_46467_();
        if (!FoodRetreat.shouldWithdraw(recruit, now)) {
            return false;
        }
        // Only worth retreating when something is threatening him.
        LivingEntity threat = threat();
        return threat != null;
    }

    @Override
    public boolean m_8045_() {
        if (!FoodRetreat.isRetreating(recruit)) {
            return false;
        }
        if (!recruit.m_6084_()) {
            return false;
        }
        long now = recruit.m_9236_().m_46467_();
        long elapsed = now - FoodRetreat.startedAt(recruit);
        if (elapsed >= VRConfig.COMMON.FOOD_RETREAT_MAX_TICKS.get()) {
            // Out of patience: stop; unless he is fit, ending sets the retry delay.
            return false;
        }
        if (cornered(elapsed)) {
            return false;
        }
        return !FoodRetreat.isFitToReturn(recruit);
    }

    @Override
    public boolean m_6767_() {
        return false;
    }

    @Override
    public void m_8056_() {
        FoodRetreat.begin(recruit, recruit.m_9236_().m_46467_());
        eatCooldown = 0;
        repathCooldown = 0;
        shooterCooldown = 0;
        coverFailures = 0;
        shooters = List.of();
        guard = null;
    }

    @Override
    public void m_8041_() {
        long now = recruit.m_9236_().m_46467_();
        FoodRetreat.end(recruit, now, FoodRetreat.isFitToReturn(recruit));
        recruit.m_21573_().m_26573_();
        // Release the guard we were sheltering behind.
        if (guard != null) {
            FoodShelter.end(recruit, guard);
            guard = null;
        }
        // Make sure no movement lock outlives the retreat.
        FoodMovementLock.clear(recruit);
        // Carry out any teleport that was deferred while the retreat ran.
        FoodRetreat.runDeferred(recruit);
    }

    @Override
    public void m_8037_() {
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return;
        long now = level.m_46467_();

        if (--shooterCooldown <= 0) {
            shooterCooldown = SHOOTER_INTERVAL;
            shooters = FoodCover.shootersAt(level, recruit);
        }

        // Sheltering behind a guard: nothing below runs while it lasts.
        if (guard != null) {
            tickShelter(level, now);
            return;
        }

        LivingEntity threat = threat();
        double want = VRConfig.COMMON.FOOD_RETREAT_DISTANCE.get();
        boolean farEnough = threat == null || recruit.m_20270_(threat) >= want;
        boolean covered = FoodCover.outOfSight(level, recruit.m_20182_(), shooters);

        if (farEnough && covered) {
            coverFailures = 0;
            settle(threat, now);
            return;
        }

        // Too close: open the range first.
        if (!farEnough) {
            coverFailures = 0;
            runFrom(threat);
            return;
        }

        // Far enough but still seen: look for a spot out of every shooter's sight.
        if (runToCover(level)) {
            coverFailures = 0;
            return;
        }
        if (++coverFailures < VRConfig.COMMON.FOOD_COVER_GIVE_UP_TRIES.get()) {
            runFrom(shooters.get(0));
            return;
        }

        // No cover found after repeated tries: fall back.
        coverFailures = 0;
        fallback(level, now);
    }

    /** Cover holds and the threat is far enough: stop and eat. */
    private void settle(LivingEntity threat, long now) {
        recruit.m_21573_().m_26573_();
        FoodRetreat.markCovered(recruit, now);
        if (threat != null) {
            recruit.m_21563_().m_24960_(threat, 30.0F, 30.0F);
        }
        if (eatCooldown > 0) {
            eatCooldown--;
            return;
        }
        eatCooldown = EAT_INTERVAL;
        eatOne();
    }

    /** Paths away from the given entity, repathing early only once the current path is done. */
    private void runFrom(LivingEntity threat) {
        if (repathCooldown > 0) {
            repathCooldown--;
            if (!recruit.m_21573_().m_26571_()) return;
        }
        repathCooldown = REPATH_INTERVAL;
        Vec3 away = DefaultRandomPos.m_148407_(recruit, FLEE_SEARCH_H, FLEE_SEARCH_V, threat.m_20182_());
        if (away != null) {
            recruit.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.3D);
            return;
        }
        // No random spot found: head straight away from the threat.
        Vec3 direction = recruit.m_20182_().m_82546_(threat.m_20182_());
        if (direction.m_82556_() < 0.0001D) return;
        Vec3 target = recruit.m_20182_().m_82549_(direction.m_82541_().m_82490_(FLEE_SEARCH_H * 0.5D));
        BlockPos ground = BlockPos.m_274446_(target);
        recruit.m_21573_().m_26519_(ground.m_123341_() + 0.5D, ground.m_123342_(), ground.m_123343_() + 0.5D, 1.3D);
    }

    /**
     * Samples spots away from the first shooter and paths to one that is out of every shooter's
     * sight. Returns {@code true} while a path is still being followed or a new one was issued.
     */
    private boolean runToCover(ServerLevel level) {
        if (repathCooldown > 0) {
            repathCooldown--;
            if (!recruit.m_21573_().m_26571_()) return true;
        }
        repathCooldown = REPATH_INTERVAL;

        if (shooters.isEmpty()) return false;
        Vec3 from = shooters.get(0).m_20182_();
        for (int i = 0; i < COVER_TRIES; i++) {
            Vec3 candidate = DefaultRandomPos.m_148407_(recruit, FLEE_SEARCH_H, FLEE_SEARCH_V, from);
            if (candidate != null && FoodCover.outOfSight(level, candidate, shooters)) {
                recruit.m_21573_().m_26519_(candidate.f_82479_, candidate.f_82480_, candidate.f_82481_, 1.3D);
                return true;
            }
        }
        return false;
    }

    /**
     * No cover to be found here. Tries, in order: sheltering behind an allied guard, running to
     * an online home village, and joining an offline home village; failing all of them, the
     * retreat ends unsuccessfully.
     */
    private void fallback(ServerLevel level, long now) {
        AbstractRecruitEntity found = FoodShelter.findGuard(level, recruit, shooters);
        if (found != null) {
            guard = found;
            healthAtShelter = recruit.m_21223_();
            FoodShelter.begin(recruit, guard, now);
            return;
        }

        // No guard to shelter behind: head for the home village.
        BlockPos home = homeToRunTo(level);
        if (home != null) {
            recruit.m_21573_().m_26519_(home.m_123341_() + 0.5D, home.m_123342_(), home.m_123343_() + 0.5D, 1.3D);
            FoodRetreat.markHeadingHome(recruit, now);
            return;
        }

        if (joinHomeOnPaper(level)) {
            return;
        }

        FoodRetreat.end(recruit, now, false);
    }

    /**
     * Joins the nearest centre of the recruit's faction via {@link AbstractJoin#tryJoin} when
     * that village is offline and not contested. Returns {@code false} when there is no such
     * village.
     */
    private boolean joinHomeOnPaper(ServerLevel level) {
        String facId = recruit.getPersistentData().m_128461_("VillageFactionID");
        if (facId == null || facId.isEmpty()) {
            return false;
        }
        VillageFaction faction = VillageFactionManager.getFaction(facId);
        if (faction == null) {
            return false;
        }
        BlockPos home = VillageFactionManager.getNearestCenterOfFaction(level, faction, recruit.m_20183_());
        if (home == null) {
            return false;
        }
        if (VillagePopulationLedger.isOnline(level, home)) {
            return false;
        }
        if (SiegeWatch.contestAt(home) != null) {
            return false;
        }
        return AbstractJoin.tryJoin(level, recruit, faction, home);
    }

    /**
     * The nearest centre of the recruit's faction to run to, or {@code null} when there is none,
     * it is not online, or it is contested.
     */
    private BlockPos homeToRunTo(ServerLevel level) {
        String facId = recruit.getPersistentData().m_128461_("VillageFactionID");
        if (facId == null || facId.isEmpty()) {
            return null;
        }
        VillageFaction faction = VillageFactionManager.getFaction(facId);
        if (faction == null) {
            return null;
        }
        BlockPos home = VillageFactionManager.getNearestCenterOfFaction(level, faction, recruit.m_20183_());
        if (home == null) {
            return null;
        }
        if (!VillagePopulationLedger.isOnline(level, home)) {
            return null;
        }
        if (SiegeWatch.contestAt(home) != null) {
            return null;
        }
        return home;
    }

    /** Holds position with our guard between us and the shooters, and eats from there. */
    private void tickShelter(ServerLevel level, long now) {
        boolean hurt = recruit.m_21223_() < healthAtShelter - 0.01F;
        if (!FoodShelter.stillHolds(level, recruit, guard, now, hurt)) {
            // Shelter no longer holds: release the guard and go back to looking for cover.
            FoodShelter.end(recruit, guard);
            FoodMovementLock.clear(recruit);
            guard = null;
            return;
        }
        healthAtShelter = recruit.m_21223_();
        FoodShelter.holdGuard(guard, shooters);

        // Walk to the sheltered spot behind the guard, then stand still and eat.
        Vec3 spot = FoodShelter.shelterSpot(guard, shooters);
        if (recruit.m_20238_(spot) > 1.5D * 1.5D) {
            recruit.m_21573_().m_26519_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 1.2D);
            return;
        }
        recruit.m_21573_().m_26573_();
        FoodMovementLock.root(recruit);
        FoodRetreat.markCovered(recruit, now);
        if (eatCooldown > 0) {
            eatCooldown--;
            return;
        }
        eatCooldown = EAT_INTERVAL;
        eatOne();
    }

    private void eatOne() {
        if (baseEatGoalAvailable()) {
            return;
        }
        if (recruit.m_6117_()) {
            return;
        }
        if (!RecruitFoodData.wantsToEat(recruit)) {
            return;
        }
        ItemStack food = FoodRetreat.scanForFood(recruit);
        if (food != null && !food.m_41619_()) {
            RecruitFoodData.eat(recruit, food);
            food.m_41774_(1);
            // The inventory just changed, so make the next food check re-scan.
            FoodRetreat.invalidateFoodCache(recruit);
            recruit.m_9236_().m_5594_(null, recruit.m_20183_(), SoundEvents.f_12321_,
                    SoundSource.NEUTRAL, 0.5F, 1.0F);
        }
    }

    /**
     * Whether the base mod's hunger handling is on; in that case its own eating takes over and
     * this goal does not feed the recruit.
     */
    private static boolean baseEatGoalAvailable() {
        try {
            return RecruitsServerConfig.RecruitsUpdateHungerAndMorale.get();
        } catch (RuntimeException ignored) {
            // Config not readable yet: leave eating to the base mod.
            return true;
        }
    }

    // --- Threat tracking ---

    /**
     * Best guess at what he is fleeing. Goes through {@link FoodRetreat#threatOf} so the start gate and {@link #cornered}
     * can never disagree about what is in his face.
     */
    private LivingEntity threat() {
        return FoodRetreat.threatOf(recruit);
    }

    /**
     * Whether, after {@link #CORNERED_GRACE} ticks, the threat stands within the configured
     * cornered distance; the retreat then ends. A distance of zero or less disables this.
     */
    private boolean cornered(long elapsed) {
        if (elapsed < CORNERED_GRACE) {
            return false;
        }
        double distance = VRConfig.COMMON.FOOD_RETREAT_CORNERED_DISTANCE.get();
        if (distance <= 0.0D) {
            return false;
        }
        LivingEntity threat = threat();
        return threat != null && recruit.m_20270_(threat) <= distance;
    }
}
