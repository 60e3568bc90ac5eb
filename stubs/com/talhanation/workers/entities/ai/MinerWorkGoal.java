// Stand-in for the Workers mod's com.talhanation.workers.entities.ai.MinerWorkGoal: a miner's digging in its mining area; written from its callers in this
// project (the work itself is not rebuilt).
package com.talhanation.workers.entities.ai;

import com.talhanation.workers.entities.AbstractWorkerEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public class MinerWorkGoal extends Goal {
    private final AbstractWorkerEntity worker;

    public MinerWorkGoal(AbstractWorkerEntity worker) {
        this.worker = worker;
    }

    public boolean m_8036_() {
        return worker.getFollowState() == 3;
    }
}
