// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockState: a block with its property values,
// answering what the mod asks of it (air, fluid, solidity, tags).
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block m_60734_() { return block; }

    public boolean m_60713_(Block b) { return block == b; }

    public boolean m_204336_(TagKey<Block> tag) { return tag.contains(block); }

    public boolean m_60795_() { return block.kind() == BlockBehaviour.Kind.AIR; }

    private boolean solid() { return block.kind() == BlockBehaviour.Kind.SOLID; }

    public FluidState m_60819_() {
        switch (block.kind()) {
            case WATER: return Fluids.f_76193_.defaultFluidState();
            case LAVA: return Fluids.f_76195_.defaultFluidState();
            default:
                return Boolean.TRUE.equals(values.get(BlockStateProperties.f_61362_))
                        ? Fluids.f_76193_.defaultFluidState() : Fluids.f_76191_.defaultFluidState();
        }
    }

    /** use: the block's own use when a player right-clicks it. */
    public net.minecraft.world.InteractionResult m_60664_(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
                                                          net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return block.m_6227_(this, level, hit.m_82425_(), player, hand, hit);
    }

    /** Whether placing a block may replace this one (air and fluids). */
    public boolean m_247087_() {
        // Only air, water and lava are replaceable here; in the game tall grass and some other
        // blocks are too.
        BlockBehaviour.Kind k = block.kind();
        return k == BlockBehaviour.Kind.AIR || k == BlockBehaviour.Kind.WATER || k == BlockBehaviour.Kind.LAVA;
    }

    /**
     * The collision shape and the three checks below follow only the block's kind here (SOLID:
     * full cube and true; otherwise empty and false), not each block's own shapes as in the game.
     */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return solid() ? Shapes.block() : Shapes.empty(); }

    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return solid(); }

    public boolean m_60804_(BlockGetter level, BlockPos pos) { return solid(); }

    public boolean m_60838_(BlockGetter level, BlockPos pos) { return solid(); }

    /** Hardness: solid blocks take time to break, air and fluids none; bedrock and the other blocks no survival
     *  player breaks, -1. */
    public float m_60800_(BlockGetter level, BlockPos pos) {
        // Destroy speed is 1.5 for every solid block here, not each block's own hardness as in the
        // game.
        if (block.name() != null && UNBREAKABLE.contains(block.name())) return -1.0F;
        return solid() ? 1.5F : 0.0F;
    }

    private static final java.util.Set<String> UNBREAKABLE = java.util.Set.of("bedrock", "barrier", "end_portal",
            "end_portal_frame", "end_gateway", "command_block", "repeating_command_block", "chain_command_block",
            "structure_block", "jigsaw", "moving_piston", "light");

    /** The value of a property of this state. */
    public Comparable<?> valueOf(Property<?> p) { return values.get(p); }

    /** Whether a block entity goes with this block. */
    public boolean m_155947_() { return block instanceof net.minecraft.world.level.block.EntityBlock; }

    public boolean m_61138_(Property<?> p) { return values.containsKey(p); }

    /** getValue: the value of a property this state has. */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> p) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return (T) values.get(p);
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + block);
        if (!p.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + p + " to " + value);
        Map<Property<?>, Comparable<?>> v = new LinkedHashMap<>(values);
        v.put(p, value);
        return block.state(v);
    }

    @Override
    public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
