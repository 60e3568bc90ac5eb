// Stand-in for the Workers mod's com.talhanation.workers.entities.ai.BuilderWorkGoal: a working builder (follow
// state 6) takes the nearest unfinished build area of its team or owner within 64 blocks and builds it block by
// block: first it breaks the positions it has to break, then it places the area's queue lowest layer first, each block
// from the builder's inventory (air, or a block with no item of its own, needs none), walking to within reach of it, one block
// every 5 ticks; when nothing is left to place it removes the finished area; written from its callers in this project.
package com.talhanation.workers.entities.ai;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import com.talhanation.workers.entities.BuilderEntity;
import com.talhanation.workers.entities.workarea.BuildArea;
import com.talhanation.workers.world.BuildBlock;
import com.talhanation.workers.world.BuildBlockParse;
import net.minecraft.core.BlockPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.scores.Team;

public class BuilderWorkGoal extends Goal {
    private static final double SCAN_RADIUS = 64.0D;
    private static final double REACH_SQR = 20.0D;
    private static final int PLACE_INTERVAL = 5;

    private final BuilderEntity builder;
    public List<BlockPos> stackToBreak = new ArrayList<>();
    public List<BlockPos> stackToFree = new ArrayList<>();
    public BlockPos blockPos;
    private BuildArea area;
    private int cooldown;

    public BuilderWorkGoal(BuilderEntity builder) {
        this.builder = builder;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    public boolean m_8036_() {
        if (builder.getFollowState() != 6 || builder.m_5448_() != null) return false;
        area = findArea();
        return area != null;
    }

    public boolean m_8045_() {
        return builder.getFollowState() == 6 && builder.m_5448_() == null && area != null && !area.m_213877_();
    }

    public void m_8041_() {
        blockPos = null;
        builder.m_21573_().m_26573_();
    }

    public void m_8037_() {
        if (area == null || area.m_213877_()) return;
        if (stackToBreak.isEmpty() && !area.stackToBreak.isEmpty()) {
            stackToBreak.addAll(area.stackToBreak);
            area.stackToBreak.clear();
        }
        if (!stackToBreak.isEmpty()) {
            blockPos = stackToBreak.get(0);
            if (inReach(blockPos) && --cooldown <= 0) {
                builder.m_9236_().m_7731_(blockPos, Blocks.f_50016_.m_49966_(), 3);
                stackToBreak.remove(0);
                cooldown = PLACE_INTERVAL;
            }
            return;
        }
        BuildBlock next = nextBlock();
        if (next == null) {
            if (area.stackToPlace.isEmpty() && area.stackToPlaceMultiBlock.isEmpty()) {
                area.setStartBuild(false);
                if (area.stackToPlace.isEmpty()) {
                    area.m_146870_();
                    blockPos = null;
                }
            }
            return;
        }
        blockPos = next.getPos();
        if (!inReach(blockPos) || --cooldown > 0) return;
        Item item = itemFor(next);
        if (item != null && !take(item)) return;
        builder.m_9236_().m_7731_(blockPos, next.getState(), 3);
        area.stackToPlace.remove(next);
        cooldown = PLACE_INTERVAL;
    }

    /** The lowest layer's first block whose item the builder holds (or that needs none). */
    private BuildBlock nextBlock() {
        int minY = Integer.MAX_VALUE;
        for (BuildBlock bb : area.stackToPlace) minY = Math.min(minY, bb.getPos().m_123342_());
        BuildBlock missing = null;
        for (BuildBlock bb : area.stackToPlace) {
            if (bb.getPos().m_123342_() != minY) continue;
            Item item = itemFor(bb);
            if (item == null || count(item) > 0) return bb;
            if (missing == null) missing = bb;
        }
        if (missing != null) {
            Item item = itemFor(missing);
            boolean listed = false;
            for (ItemStack s : builder.neededItems) listed |= s.m_150930_(item);
            if (!listed) builder.neededItems.add(new ItemStack(item));
        }
        return null;
    }

    private static Item itemFor(BuildBlock bb) {
        if (bb.getState() == null || bb.getState().m_60795_()) return null;
        Item item = BuildBlockParse.parseBlock(bb.getState().m_60734_()).getItem();
        return item == Items.f_41852_ ? null : item;
    }

    private int count(Item item) {
        SimpleContainer inv = builder.getInventory();
        int n = 0;
        for (int i = 6; i < inv.m_6643_(); i++) if (inv.m_8020_(i).m_150930_(item)) n += inv.m_8020_(i).m_41613_();
        return n;
    }

    private boolean take(Item item) {
        SimpleContainer inv = builder.getInventory();
        for (int i = 6; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_150930_(item)) continue;
            s.m_41774_(1);
            if (s.m_41619_()) inv.m_6836_(i, ItemStack.f_41583_);
            return true;
        }
        return false;
    }

    /** True when the builder stands within reach of the block; else it walks to stand on top of it. */
    private boolean inReach(BlockPos pos) {
        double x = pos.m_123341_() + 0.5, y = pos.m_123342_() + 1, z = pos.m_123343_() + 0.5;
        if (builder.m_20275_(x, y, z) <= REACH_SQR) return true;
        if (builder.m_21573_().m_26571_()) builder.m_21573_().m_26519_(x, y, z, builder.moveSpeed);
        return false;
    }

    private BuildArea findArea() {
        Team team = builder.m_5647_();
        BuildArea best = null;
        double bestDist = SCAN_RADIUS * SCAN_RADIUS;
        for (BuildArea a : builder.m_9236_().m_45976_(BuildArea.class, builder.m_20191_().m_82400_(SCAN_RADIUS))) {
            if (a.m_213877_() || a.getStructureNBT() == null || a.isDone()) continue;
            if (a.stackToPlace.isEmpty() && a.stackToBreak.isEmpty()) continue;
            boolean ours = team != null ? team.m_5758_().equals(a.getTeamStringID())
                    : builder.getOwnerUUID() != null && builder.getOwnerUUID().equals(a.getPlayerUUID());
            double d = builder.m_20280_(a);
            if (ours && d <= bestDist) {
                best = a;
                bestDist = d;
            }
        }
        return best;
    }
}
