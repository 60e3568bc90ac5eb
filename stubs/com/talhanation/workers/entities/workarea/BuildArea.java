// Stand-in for the Workers mod's com.talhanation.workers.entities.workarea.BuildArea: the site of a structure to
// build, holding its structure NBT ("blocks" entries with x/y/z and a "block" id or "state".Name, with the state's
// Properties, sizes from the area), the queue of blocks still to place (filled when the build is (re)started from what
// the world still lacks; a build started with true is placed at once, as the mod's instant placements start an area
// and discard it), the positions to break or free, and the materials a structure needs; written from its callers in
// this project.
package com.talhanation.workers.entities.workarea;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.talhanation.workers.world.BuildBlock;
import com.talhanation.workers.world.BuildBlockParse;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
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

    /** (Re)starts the build: queues every block of the structure the world does not hold yet; started (true), places
     *  them at once. */
    public void setStartBuild(boolean start) {
        this.startBuild = start;
        stackToPlace.clear();
        stackToPlaceMultiBlock.clear();
        if (structureNBT == null) return;
        for (BuildBlock bb : blocksOf(structureNBT)) {
            if (bb.getState() == null) continue;
            if (this.m_9236_().m_8055_(bb.getPos()) != bb.getState()) stackToPlace.add(bb);
        }
        if (!start) return;
        for (BuildBlock bb : stackToPlace) this.m_9236_().m_7731_(bb.getPos(), bb.getState(), 3);
        stackToPlace.clear();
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

    /** The structure's blocks at their world positions and in their full states, turned with the area's facing (the
     *  template faces south): z along the facing, x from the origin's far side along its clockwise side, y up. */
    private List<BuildBlock> blocksOf(CompoundTag nbt) {
        List<BuildBlock> out = new ArrayList<>();
        if (nbt == null) return out;
        BlockPos o = getOriginPos();
        Direction facing = getFacing();
        Direction right = facing.m_122427_();
        int steps = facing.m_122416_() - Direction.SOUTH.m_122416_();
        int w = nbt.m_128441_("width") ? nbt.m_128451_("width") : getWidthSize();
        ListTag blocks = nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            CompoundTag stateTag = b.m_128469_("state");
            String name = b.m_128461_("block");
            if (name.isEmpty()) name = stateTag.m_128461_("Name");
            Block block = name.isEmpty() ? null : ForgeRegistries.BLOCKS.getValue(new ResourceLocation(name));
            BlockState state = block == null ? null : rotateBlockState(stateTag.m_128441_("Name")
                    ? NbtUtils.m_247651_(BuiltInRegistries.BLOCK, stateTag) : block.m_49966_(), steps);
            BlockPos pos = o.m_5484_(facing, b.m_128451_("z")).m_5484_(right, w - 1 - b.m_128451_("x"))
                    .m_6630_(b.m_128451_("y"));
            out.add(new BuildBlock(pos, state));
        }
        return out;
    }
}
