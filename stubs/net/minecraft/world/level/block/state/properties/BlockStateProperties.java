// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.BlockStateProperties: the vanilla
// block state properties the mod names.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
    /** waterlogged */
    public static final BooleanProperty f_61362_ = BooleanProperty.create("waterlogged");
    /** facing (horizontal) */
    public static final DirectionProperty HORIZONTAL_FACING = DirectionProperty.horizontal("facing");
    /** HORIZONTAL_FACING under its SRG name */
    public static final DirectionProperty f_61374_ = HORIZONTAL_FACING;
}
