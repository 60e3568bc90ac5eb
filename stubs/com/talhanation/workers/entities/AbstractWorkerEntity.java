// Stand-in for the Workers mod's com.talhanation.workers.entities.AbstractWorkerEntity: a recruit that works (the
// kinds: builder, merchant, fisherman, miner, lumberjack, farmer, cook, animal farmer), with the work state the
// project reads and writes; written from its callers in this project. The work engines are not rebuilt.
package com.talhanation.workers.entities;

import com.talhanation.workers.entities.ai.WorkerGoHomeGoal;
import com.talhanation.workers.entities.ai.GetNeededItemsFromStorage;
import com.talhanation.workers.entities.ai.DepositItemsToStorage;
import java.util.ArrayList;
import java.util.List;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.workarea.StorageArea;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractWorkerEntity extends AbstractRecruitEntity {
    /** Items the worker still needs for its work. */
    public final List<ItemStack> neededItems = new ArrayList<>();
    /** Items gathered since the last deposit. */
    public int farmedItems;
    /** The worker has to take its items to storage before going on. */
    public boolean forcedDeposit;
    /** The id of the storage it last used. */
    public java.util.UUID lastStorage;
    public float moveSpeed = 1.0F;

    public AbstractWorkerEntity(EntityType<? extends AbstractWorkerEntity> type, Level level) {
        super(type, level);
    }

    /** Ends a flight: no more fleeing, back to its follow state. */
    public void stopFleeing() {
        this.setFleeing(false);
        this.m_21573_().m_26573_();
    }

    protected void registerRecruitGoals() {
        super.registerRecruitGoals();
        this.f_21345_.m_25352_(3, new DepositItemsToStorage(this));
        this.f_21345_.m_25352_(4, new GetNeededItemsFromStorage(this));
        this.f_21345_.m_25352_(5, new WorkerGoHomeGoal(this));
    }
}
