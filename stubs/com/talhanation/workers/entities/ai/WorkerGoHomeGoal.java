// Stand-in for the Workers mod's com.talhanation.workers.entities.ai.WorkerGoHomeGoal: a worker goes back home when it rests; written from its callers in this
// project (the work itself is not rebuilt).
package com.talhanation.workers.entities.ai;

import com.talhanation.workers.entities.AbstractWorkerEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public class WorkerGoHomeGoal extends Goal {
    private final AbstractWorkerEntity worker;

    public WorkerGoHomeGoal(AbstractWorkerEntity worker) {
        this.worker = worker;
    }

    public boolean m_8036_() {
        return worker.getShouldRest();
    }
}
