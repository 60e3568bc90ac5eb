package com.example.villagerecruits.entities.ai;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * A village garrison soldier defends his village: any enemy of his faction within {@code radius}
 * becomes his target while he has none, and an idle soldier who has strayed far from the nearest
 * village of his faction walks back to it. The faction is the recruit's {@code VillageFactionID}
 * tag when set (it follows a conquest), else the one the goal was made with.
 */
public class VillageDefendGoal extends Goal {
    private static final int SCAN_INTERVAL = 10;
    /** Strayed this many times the defend radius from his village, an idle soldier goes back. */
    private static final double LEASH_FACTOR = 4.0;
    private static final double RETURN_SPEED = 1.0;

    private final AbstractRecruitEntity recruit;
    private final String factionId;
    private final double radius;
    private int scanCooldown;
    private LivingEntity found;
    private BlockPos home;

    public VillageDefendGoal(AbstractRecruitEntity recruit, String factionId, double radius) {
        this.recruit = recruit;
        this.factionId = factionId;
        this.radius = radius;
        this.scanCooldown = recruit.m_217043_().m_188503_(SCAN_INTERVAL);
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.TARGET));
    }

    private String faction() {
        String tagged = recruit.getPersistentData().m_128461_("VillageFactionID");
        return tagged.isEmpty() ? factionId : tagged;
    }

    private boolean idle() {
        LivingEntity cur = recruit.m_5448_();
        return cur == null || !cur.m_6084_();
    }

    @Override
    public boolean m_8036_() {
        if (recruit == null || recruit.m_21224_() || !idle()) return false;
        if (scanCooldown-- > 0) return false;
        scanCooldown = SCAN_INTERVAL;
        found = HuntDefendersGoal.nearestEnemy(recruit, radius);
        if (found != null) return true;
        home = strayedFrom();
        return home != null;
    }

    /** The village to go back to when idle and beyond the leash; null otherwise. */
    private BlockPos strayedFrom() {
        if (recruit.getShouldFollow() || recruit.getShouldMovePos() || recruit.getShouldHoldPos()) return null;
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return null;
        VillageFaction f = VillageFactionManager.getFaction(faction());
        if (f == null) return null;
        BlockPos center = VillageFactionManager.getNearestCenterOfFaction(level, f, recruit.m_20183_());
        if (center == null) return null;
        double leash = radius * LEASH_FACTOR;
        return recruit.m_20183_().m_123331_(center) > leash * leash ? center : null;
    }

    @Override
    public void m_8056_() {
        if (found != null) {
            if (found.m_6084_()) recruit.m_6710_(found);
            found = null;
            home = null;
            return;
        }
        if (home != null) {
            recruit.m_21573_().m_26519_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5, RETURN_SPEED);
        }
    }

    @Override
    public boolean m_8045_() {
        if (home == null || !idle()) return false;
        return recruit.m_20183_().m_123331_(home) > radius * radius && !recruit.m_21573_().m_26571_();
    }

    @Override
    public void m_8041_() {
        home = null;
    }
}
