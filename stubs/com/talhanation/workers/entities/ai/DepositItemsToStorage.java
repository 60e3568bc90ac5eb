// Stand-in for the Workers mod's com.talhanation.workers.entities.ai.DepositItemsToStorage: a worker that has to
// deposit picks a storage area of its own, walks to the chest in it, opens it and puts into it what it carries in its
// pack (all but its tools, its food and the items it needs for its work), then goes back to work with its count of
// gathered items cleared; written from its callers in this project.
package com.talhanation.workers.entities.ai;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import com.talhanation.workers.entities.AbstractWorkerEntity;
import com.talhanation.workers.entities.workarea.StorageArea;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public class DepositItemsToStorage extends Goal {
    public enum State { SELECT_STORAGE, MOVE_TO_STORAGE, OPEN_CHEST, DEPOSIT, DONE }

    private final AbstractWorkerEntity worker;
    public final List<StorageArea> storageAreaStack = new ArrayList<>();
    public StorageArea storageArea;
    public State state;
    private BlockPos chestPos;

    public DepositItemsToStorage(AbstractWorkerEntity worker) {
        this.worker = worker;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    public void setState(State state) { this.state = state; }

    public boolean m_8036_() {
        return worker.forcedDeposit;
    }

    public void m_8056_() {
        setState(State.SELECT_STORAGE);
    }

    public void m_8037_() {
        if (state == State.SELECT_STORAGE) {
            storageAreaStack.removeIf(a -> a == null || a.m_213877_());
            storageArea = storageAreaStack.isEmpty() ? lastStorageArea() : storageAreaStack.get(0);
            if (storageArea != null) {
                worker.lastStorage = storageArea.m_20148_();
                chestPos = chestIn(storageArea);
                setState(State.MOVE_TO_STORAGE);
            }
            return;
        }
        if (storageArea == null || storageArea.m_213877_()) {
            setState(State.SELECT_STORAGE);
            return;
        }
        if (state == State.MOVE_TO_STORAGE) {
            BlockPos to = chestPos != null ? chestPos : storageArea.getOriginPos();
            if (worker.m_20275_(to.m_123341_() + 0.5, to.m_123342_(), to.m_123343_() + 0.5) <= 9.0D) {
                worker.m_21573_().m_26573_();
                setState(State.OPEN_CHEST);
            } else if (worker.m_21573_().m_26571_()) {
                worker.m_21573_().m_26519_(to.m_123341_() + 0.5, to.m_123342_(), to.m_123343_() + 0.5, worker.moveSpeed);
            }
        } else if (state == State.OPEN_CHEST) {
            chestPos = chestIn(storageArea);
            setState(chestPos == null ? State.DONE : State.DEPOSIT);
        } else if (state == State.DEPOSIT) {
            if (worker.m_9236_().m_7702_(chestPos) instanceof Container chest) deposit(chest);
            setState(State.DONE);
        } else if (state == State.DONE) {
            worker.farmedItems = 0;
            worker.forcedDeposit = false;
        }
    }

    /** Moves the pack's stacks into the chest, onto stacks of the same item first, then into empty slots. */
    private void deposit(Container chest) {
        SimpleContainer inv = worker.getInventory();
        for (int i = 6; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (stack.m_41619_() || keeps(stack)) continue;
            for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
                for (int j = 0; j < chest.m_6643_() && !stack.m_41619_(); j++) {
                    ItemStack there = chest.m_8020_(j);
                    if (pass == 0 && !there.m_41619_() && ItemStack.m_150942_(there, stack)) {
                        int n = Math.min(stack.m_41613_(), there.m_41741_() - there.m_41613_());
                        if (n > 0) {
                            there.m_41769_(n);
                            stack.m_41774_(n);
                        }
                    } else if (pass == 1 && there.m_41619_()) {
                        chest.m_6836_(j, stack.m_41777_());
                        stack.m_41764_(0);
                    }
                }
            }
            inv.m_6836_(i, stack.m_41619_() ? ItemStack.f_41583_ : stack);
        }
        chest.m_6596_();
    }

    /** Its tools, its food and the items it needs stay with the worker. */
    private boolean keeps(ItemStack stack) {
        if (stack.m_41763_() || worker.canEatItemStack(stack)) return true;
        for (ItemStack needed : worker.neededItems) if (needed.m_150930_(stack.m_41720_())) return true;
        return false;
    }

    /** The first block with a container inside the storage area's box. */
    private BlockPos chestIn(StorageArea area) {
        AABB box = area.getArea();
        for (int y = (int) Math.floor(box.f_82289_); y < box.f_82292_; y++) {
            for (int x = (int) Math.floor(box.f_82288_); x < box.f_82291_; x++) {
                for (int z = (int) Math.floor(box.f_82290_); z < box.f_82293_; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (worker.m_9236_().m_7702_(p) instanceof Container) return p;
                }
            }
        }
        return null;
    }

    private StorageArea lastStorageArea() {
        if (worker.lastStorage == null || !(worker.m_9236_() instanceof ServerLevel level)) return null;
        return level.m_8791_(worker.lastStorage) instanceof StorageArea a ? a : null;
    }

    public void m_8041_() {
        state = null;
    }
}
