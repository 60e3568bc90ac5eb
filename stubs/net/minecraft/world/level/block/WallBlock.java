// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.WallBlock: a stone (cobblestone, brick...) wall.
package net.minecraft.world.level.block;

public class WallBlock extends Block {
    public WallBlock(String name) {
        super(name, Kind.SOLID);
    }
}
