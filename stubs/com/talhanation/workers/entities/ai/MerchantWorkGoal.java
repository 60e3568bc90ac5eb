// Stand-in for the Workers mod's com.talhanation.workers.entities.ai.MerchantWorkGoal: a merchant's trading round; written from its callers in this
// project (the work itself is not rebuilt).
package com.talhanation.workers.entities.ai;

import com.talhanation.workers.entities.AbstractWorkerEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public class MerchantWorkGoal extends Goal {
    private final AbstractWorkerEntity worker;

    public MerchantWorkGoal(AbstractWorkerEntity worker) {
        this.worker = worker;
    }

    public boolean m_8036_() {
        return worker.getFollowState() == 3;
    }
}
