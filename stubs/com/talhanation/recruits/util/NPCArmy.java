// Stand-in for the Recruits mod's com.talhanation.recruits.util.NPCArmy: a set of fighting units (the recruits among
// them kept apart) with their middle position; written from its callers in this project.
package com.talhanation.recruits.util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class NPCArmy {
    private final ServerLevel level;
    private final List<LivingEntity> units;
    private final List<AbstractRecruitEntity> recruitUnits = new ArrayList<>();
    private final UUID leaderUUID;

    public NPCArmy(ServerLevel level, List<LivingEntity> units, UUID leaderUUID) {
        this.level = level;
        this.units = units == null ? new ArrayList<>() : units;
        this.leaderUUID = leaderUUID;
        initRecruits(true);
    }

    /** Re-sorts the recruits out of the units (dropping dead ones when asked). */
    public void initRecruits(boolean dropDead) {
        if (dropDead) units.removeIf(u -> u == null || !u.m_6084_());
        recruitUnits.clear();
        for (LivingEntity u : units) if (u instanceof AbstractRecruitEntity r) recruitUnits.add(r);
    }

    public List<LivingEntity> getAllUnits() { return units; }
    public List<AbstractRecruitEntity> getAllRecruitUnits() { return recruitUnits; }
    public UUID getLeaderUUID() { return leaderUUID; }
    public ServerLevel getLevel() { return level; }
    public int size() { return units.size(); }

    /** The mean position of the units (the origin when there are none). */
    public Vec3 getPosition() {
        if (units.isEmpty()) return new Vec3(0, 0, 0);
        double x = 0, y = 0, z = 0;
        for (LivingEntity u : units) { x += u.m_20185_(); y += u.m_20186_(); z += u.m_20189_(); }
        int n = units.size();
        return new Vec3(x / n, y / n, z / n);
    }
}
