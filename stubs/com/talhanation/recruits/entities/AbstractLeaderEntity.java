// Stand-in for the Recruits mod's com.talhanation.recruits.entities.AbstractLeaderEntity: a recruit that leads a
// patrol along waypoints, with its patrol state, speed, enemy action, its army and the enemy army; written from its
// callers in this project. It keeps the state; the patrol engine itself is not rebuilt.
package com.talhanation.recruits.entities;

import java.util.ArrayList;
import java.util.List;

import com.talhanation.recruits.util.NPCArmy;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractLeaderEntity extends AbstractRecruitEntity {
    public enum State {
        IDLE, PATROLLING, PAUSED, STOPPED, ATTACKING, WAITING, RETREATING, UPKEEP;

        public byte getIndex() { return (byte) ordinal(); }

        public static State fromIndex(byte index) { return values()[index]; }
    }

    public enum EnemyAction {
        CHARGE, HOLD, KEEP_PATROLLING;

        public byte getIndex() { return (byte) ordinal(); }

        public static EnemyAction fromIndex(byte index) { return values()[index]; }
    }

    /** Where the leader sends its army when an attack begins. */
    public static class AttackController {
        private Vec3 initPos;

        public void setInitPos(Vec3 pos) { this.initPos = pos; }
        public Vec3 getInitPos() { return initPos; }
    }

    public final List<BlockPos> WAYPOINTS = new ArrayList<>();
    public final List<Integer> WAYPOINT_WAIT_TIMES = new ArrayList<>();
    public NPCArmy army;
    public NPCArmy enemyArmy;
    public final AttackController attackController = new AttackController();

    private byte patrolState = State.IDLE.getIndex();
    private byte patrolSpeed = 1;
    private byte enemyAction = EnemyAction.CHARGE.getIndex();
    private boolean cycle;
    private int currentWaypointIndex;

    public AbstractLeaderEntity(EntityType<? extends AbstractLeaderEntity> type, Level level) {
        super(type, level);
    }

    /** Replaces the route (and its wait times, when given) and starts it from the first waypoint. */
    public void loadRouteWaypointsFromData(List<BlockPos> waypoints, List<Integer> waitTimes) {
        WAYPOINTS.clear();
        WAYPOINT_WAIT_TIMES.clear();
        if (waypoints != null) WAYPOINTS.addAll(waypoints);
        if (waitTimes != null) WAYPOINT_WAIT_TIMES.addAll(waitTimes);
        currentWaypointIndex = 0;
    }

    public int getCurrentWaypointIndex() { return currentWaypointIndex; }

    public byte getPatrollingState() { return patrolState; }
    public void setPatrolState(State state) { this.patrolState = state.getIndex(); }
    public byte getPatrolSpeed() { return patrolSpeed; }
    public void setPatrolSpeed(byte speed) { this.patrolSpeed = speed; }
    public byte getEnemyAction() { return enemyAction; }
    public void setEnemyAction(byte action) { this.enemyAction = action; }
    public boolean getCycle() { return cycle; }
    public void setCycle(boolean cycle) { this.cycle = cycle; }
}
