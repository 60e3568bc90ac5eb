// Stand-in for the Workers mod's com.talhanation.workers.entities.workarea.AbstractWorkAreaEntity: the box in the
// world a worker works in (facing, width/height/depth from its origin, owning player and team, team access), with the
// box computed from those and dropped (area = null) when they change; written from its callers in this project.
package com.talhanation.workers.entities.workarea;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public abstract class AbstractWorkAreaEntity extends Entity {
    private Direction facing = Direction.SOUTH;
    private int widthSize = 8;
    private int heightSize = 4;
    private int depthSize = 8;
    private String teamStringID;
    private UUID playerUUID;
    private String playerName;
    private boolean teamAccess;
    /** The worked box; null until it is next asked for. */
    public AABB area;

    public AbstractWorkAreaEntity(EntityType<? extends AbstractWorkAreaEntity> type, Level level) {
        super(type, level);
    }

    public BlockPos getOriginPos() { return this.m_20183_(); }

    /** The box from the origin: width along the facing's clockwise side, depth along the facing. */
    public AABB getArea() {
        if (area == null) {
            BlockPos o = getOriginPos();
            Direction side = facing.m_122427_();
            BlockPos far = o.m_5484_(facing, depthSize - 1).m_5484_(side, widthSize - 1).m_6630_(heightSize - 1);
            area = new AABB(Math.min(o.m_123341_(), far.m_123341_()), Math.min(o.m_123342_(), far.m_123342_()),
                    Math.min(o.m_123343_(), far.m_123343_()), Math.max(o.m_123341_(), far.m_123341_()) + 1,
                    Math.max(o.m_123342_(), far.m_123342_()) + 1, Math.max(o.m_123343_(), far.m_123343_()) + 1);
        }
        return area;
    }

    public Direction getFacing() { return facing; }
    public void setFacing(Direction facing) { this.facing = facing; this.area = null; }
    public int getWidthSize() { return widthSize; }
    public void setWidthSize(int size) { this.widthSize = size; this.area = null; }
    public int getHeightSize() { return heightSize; }
    public void setHeightSize(int size) { this.heightSize = size; this.area = null; }
    public int getDepthSize() { return depthSize; }
    public void setDepthSize(int size) { this.depthSize = size; this.area = null; }
    public String getTeamStringID() { return teamStringID; }
    public void setTeamStringID(String id) { this.teamStringID = id; }
    public UUID getPlayerUUID() { return playerUUID; }
    public void setPlayerUUID(UUID id) { this.playerUUID = id; }
    public String getPlayerName() { return playerName; }
    public void setPlayerName(String name) { this.playerName = name; }
    public boolean getTeamAccess() { return teamAccess; }
    public void setTeamAccess(boolean access) { this.teamAccess = access; }
}
