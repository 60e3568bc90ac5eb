// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.LadderBlock: a ladder, hung on the wall it faces away
// from; it does not block movement here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class LadderBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_54337_ = BlockStateProperties.HORIZONTAL_FACING;

    public LadderBlock(String name) {
        super(name, Kind.PASSABLE, f_54337_);
    }
}
