// Stand-in for the Workers mod's com.talhanation.workers.entities.ai.BuilderWorkGoal: a builder's work on its build
// area, with the positions it still has to break or free and the block it is at; written from its callers here
// (the building engine is not rebuilt).
package com.talhanation.workers.entities.ai;

import java.util.ArrayList;
import java.util.List;

import com.talhanation.workers.entities.BuilderEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;

public class BuilderWorkGoal extends Goal {
    private final BuilderEntity builder;
    public List<BlockPos> stackToBreak = new ArrayList<>();
    public List<BlockPos> stackToFree = new ArrayList<>();
    public BlockPos blockPos;

    public BuilderWorkGoal(BuilderEntity builder) {
        this.builder = builder;
    }

    public boolean m_8036_() {
        return builder.getFollowState() == 3 && (!stackToBreak.isEmpty() || !stackToFree.isEmpty() || blockPos != null);
    }
}
