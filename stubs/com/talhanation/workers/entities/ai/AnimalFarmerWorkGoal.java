// Part of the Workers stand-in (no counterpart by this name): the animal farmer's work in a sheep pen of its team or
// owner set to its special work (shearing): a working farmer (follow state 6) carrying shears, not on its way to
// deposit, walks to the nearest sheep in the pen that has its wool and shears it, the wool (one to three) going into
// its pack and its count of gathered items; written from its callers in this project (the pens the mod sets up,
// the shears it hands the farmer, the deposit it forces at a count of gathered items).
package com.talhanation.workers.entities.ai;

import java.util.EnumSet;

import com.talhanation.workers.entities.AbstractWorkerEntity;
import com.talhanation.workers.entities.workarea.AnimalPenArea;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.scores.Team;

public class AnimalFarmerWorkGoal extends Goal {
    private final AbstractWorkerEntity worker;
    private Sheep sheep;

    public AnimalFarmerWorkGoal(AbstractWorkerEntity worker) {
        this.worker = worker;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    private boolean working() {
        if (worker.getFollowState() != 6 || worker.forcedDeposit || worker.m_5448_() != null) return false;
        for (int i = 6; i < worker.getInventory().m_6643_(); i++) {
            if (worker.getInventory().m_8020_(i).m_150930_(Items.f_42574_)) return true;
        }
        return false;
    }

    public boolean m_8036_() {
        if (!working()) return false;
        sheep = null;
        Team team = worker.m_5647_();
        for (AnimalPenArea pen : worker.m_9236_().m_45976_(AnimalPenArea.class, worker.m_20191_().m_82400_(32.0D))) {
            if (!pen.getSpecial() || pen.getAnimalType() != AnimalPenArea.AnimalTypes.SHEEP) continue;
            if (team == null ? worker.getOwnerUUID() == null || !worker.getOwnerUUID().equals(pen.getPlayerUUID())
                    : !team.m_5758_().equals(pen.getTeamStringID())) continue;
            for (Sheep s : worker.m_9236_().m_45976_(Sheep.class, pen.getArea().m_82400_(1.0D))) {
                if (s.m_6084_() && !s.m_29875_() && (sheep == null || worker.m_20280_(s) < worker.m_20280_(sheep))) sheep = s;
            }
        }
        return sheep != null;
    }

    public boolean m_8045_() {
        return working() && sheep != null && sheep.m_6084_() && !sheep.m_29875_();
    }

    public void m_8037_() {
        if (worker.m_20280_(sheep) > 4.0D) {
            if (worker.m_21573_().m_26571_()) worker.m_21573_().m_5624_(sheep, worker.moveSpeed);
            return;
        }
        sheep.m_29878_(true);
        int wool = 1 + worker.m_217043_().m_188503_(3);
        ItemStack shorn = new ItemStack(Items.f_41870_, wool);
        SimpleContainer inv = worker.getInventory();
        for (int i = 6; i < inv.m_6643_() && !shorn.m_41619_(); i++) {
            ItemStack there = inv.m_8020_(i);
            if (there.m_41619_()) {
                inv.m_6836_(i, shorn.m_41777_());
                shorn.m_41764_(0);
            } else if (ItemStack.m_150942_(there, shorn)) {
                int n = Math.min(shorn.m_41613_(), there.m_41741_() - there.m_41613_());
                there.m_41769_(n);
                shorn.m_41774_(n);
            }
        }
        worker.farmedItems += wool;
        sheep = null;
    }

    public void m_8041_() {
        worker.m_21573_().m_26573_();
    }
}
