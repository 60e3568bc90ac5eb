// Stand-in for the Workers mod's com.talhanation.workers.entities.workarea.BuildArea: the site of a structure to
// build, holding its structure NBT ("blocks" entries with x/y/z and a "block" id or "state".Name, sizes from the area),
// the queue of blocks still to place (filled when the build is (re)started from what the world still lacks), the
// positions to break or free, and the materials a structure needs; written from its callers in this project.
package com.talhanation.workers.entities.workarea;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.talhanation.workers.world.BuildBlock;
import com.talhanation.workers.world.BuildBlockParse;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.registries.ForgeRegistries;

public class BuildArea extends AbstractWorkAreaEntity {
    public final List<BuildBlock> stackToPlace = new ArrayList<>();
    public final List<BuildBlock> stackToPlaceMultiBlock = new ArrayList<>();
    public final List<BlockPos> stackToBreak = new ArrayList<>();
    public final List<BlockPos> stackToFree = new ArrayList<>();

    private CompoundTag structureNBT;
    private boolean startBuild;

    /** The state turned clockwise {@code steps} quarter turns (its horizontal facing, if it has one). */
    public static BlockState rotateBlockState(BlockState state, int steps) {
        if (state == null || !state.m_61138_(BlockStateProperties.HORIZONTAL_FACING)) return state;
        net.minecraft.core.Direction d = (net.minecraft.core.Direction) state.valueOf(BlockStateProperties.HORIZONTAL_FACING);
        for (int i = 0; i < ((steps % 4) + 4) % 4; i++) d = d.m_122427_();
        return state.m_61124_(BlockStateProperties.HORIZONTAL_FACING, d);
    }

    public BuildArea(EntityType<? extends BuildArea> type, Level level) {
        super(type, level);
    }

    public CompoundTag getStructureNBT() { return structureNBT; }
    public void setStructureNBT(CompoundTag nbt) { this.structureNBT = nbt; }

    /** (Re)starts the build: queues every block of the structure the world does not hold yet. */
    public void setStartBuild(boolean start) {
        this.startBuild = start;
        stackToPlace.clear();
        stackToPlaceMultiBlock.clear();
        if (structureNBT == null) return;
        for (BuildBlock bb : blocksOf(structureNBT)) {
            if (bb.getState() == null) continue;
            if (this.m_9236_().m_8055_(bb.getPos()) != bb.getState()) stackToPlace.add(bb);
        }
    }

    public boolean getStartBuild() { return startBuild; }

    /** Started, and nothing is left to place. */
    public boolean isDone() {
        return startBuild && structureNBT != null && stackToPlace.isEmpty() && stackToPlaceMultiBlock.isEmpty();
    }

    /** The items the structure's blocks are placed from, counted. */
    public List<ItemStack> getRequiredMaterials(CompoundTag nbt) {
        Map<Item, Integer> counts = new LinkedHashMap<>();
        for (BuildBlock bb : blocksOf(nbt)) {
            if (bb.getState() == null || bb.getState().m_60795_()) continue;
            Item item = BuildBlockParse.parseBlock(bb.getState().m_60734_()).getItem();
            if (item != null) counts.merge(item, 1, Integer::sum);
        }
        List<ItemStack> out = new ArrayList<>();
        for (Map.Entry<Item, Integer> e : counts.entrySet()) out.add(new ItemStack(e.getKey(), e.getValue()));
        return out;
    }

    /** The structure's blocks at their world positions: x from the origin's far side, z forward, y up. */
    private List<BuildBlock> blocksOf(CompoundTag nbt) {
        List<BuildBlock> out = new ArrayList<>();
        if (nbt == null) return out;
        BlockPos o = getOriginPos();
        int w = nbt.m_128441_("width") ? nbt.m_128451_("width") : getWidthSize();
        ListTag blocks = nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            String name = b.m_128461_("block");
            if (name.isEmpty()) name = b.m_128469_("state").m_128461_("Name");
            Block block = name.isEmpty() ? null : ForgeRegistries.BLOCKS.getValue(new ResourceLocation(name));
            BlockState state = block == null ? null : block.m_49966_();
            BlockPos pos = new BlockPos(o.m_123341_() - (w - 1) + b.m_128451_("x"),
                    o.m_123342_() + b.m_128451_("y"), o.m_123343_() + b.m_128451_("z"));
            out.add(new BuildBlock(pos, state));
        }
        return out;
    }
}
