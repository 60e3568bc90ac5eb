// Stand-in for the Workers mod's com.talhanation.workers.entities.ai.GetNeededItemsFromStorage: a worker fetches the items it still needs from storage; written from its callers in this
// project (the work itself is not rebuilt).
package com.talhanation.workers.entities.ai;

import com.talhanation.workers.entities.AbstractWorkerEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public class GetNeededItemsFromStorage extends Goal {
    private final AbstractWorkerEntity worker;

    public GetNeededItemsFromStorage(AbstractWorkerEntity worker) {
        this.worker = worker;
    }

    public boolean m_8036_() {
        return !worker.neededItems.isEmpty();
    }
}
