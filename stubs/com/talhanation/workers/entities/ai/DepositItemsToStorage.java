// Stand-in for the Workers mod's com.talhanation.workers.entities.ai.DepositItemsToStorage: a worker that has to
// deposit picks a storage area of its own, and steps through selecting it, going there and opening its chest;
// written from its callers in this project (walking and chest transfer are not rebuilt).
package com.talhanation.workers.entities.ai;

import java.util.ArrayList;
import java.util.List;

import com.talhanation.workers.entities.AbstractWorkerEntity;
import com.talhanation.workers.entities.workarea.StorageArea;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

public class DepositItemsToStorage extends Goal {
    public enum State { SELECT_STORAGE, MOVE_TO_STORAGE, OPEN_CHEST, DEPOSIT, DONE }

    private final AbstractWorkerEntity worker;
    public final List<StorageArea> storageAreaStack = new ArrayList<>();
    public StorageArea storageArea;
    public State state;

    public DepositItemsToStorage(AbstractWorkerEntity worker) {
        this.worker = worker;
    }

    public void setState(State state) { this.state = state; }

    public boolean m_8036_() {
        return worker.forcedDeposit;
    }

    public void m_8056_() {
        setState(State.SELECT_STORAGE);
    }

    public void m_8037_() {
        if (state != State.SELECT_STORAGE) return;
        storageAreaStack.removeIf(a -> a == null || a.m_213877_());
        storageArea = storageAreaStack.isEmpty() ? lastStorageArea() : storageAreaStack.get(0);
        if (storageArea != null) {
            worker.lastStorage = storageArea.m_20148_();
            setState(State.MOVE_TO_STORAGE);
        }
    }

    private StorageArea lastStorageArea() {
        if (worker.lastStorage == null || !(worker.m_9236_() instanceof ServerLevel level)) return null;
        return level.m_8791_(worker.lastStorage) instanceof StorageArea a ? a : null;
    }

    public void m_8041_() {
        state = null;
    }
}
