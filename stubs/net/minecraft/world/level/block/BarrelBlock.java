// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BarrelBlock: the barrel, a container block.
package net.minecraft.world.level.block;

public class BarrelBlock extends Block implements EntityBlock {
    public BarrelBlock(String name) {
        super(name, Kind.SOLID);
    }
}
