// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockBehaviour: what a block type is like
// (here: air, a fluid or a solid full cube) and the properties its states carry.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    /** The kinds of block this stand-in tells apart (PASSABLE: a placed block without collision). */
    public enum Kind { AIR, WATER, LAVA, SOLID, PASSABLE }

    /** What a block is made with: here only whether it has collision. */
    public static class Properties {
        private boolean hasCollision = true;
        private boolean canOcclude = true;

        public static Properties m_284310_() { return new Properties(); }

        public Properties m_60910_() {
            this.hasCollision = false;
            return this;
        }

        public Properties m_60955_() {
            this.canOcclude = false;
            return this;
        }

        public Kind kind() { return hasCollision ? Kind.SOLID : Kind.PASSABLE; }
    }

    protected final Kind kind;

    protected BlockBehaviour(Kind kind) {
        this.kind = kind;
    }

    public Kind kind() { return kind; }

    /** use: a player right-clicks the block; a plain block takes no part. */
    public net.minecraft.world.InteractionResult m_6227_(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                                                         net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand,
                                                         net.minecraft.world.phys.BlockHitResult hit) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** onRemove: another block has just replaced this one (server side). Nothing by default. */
    public void m_6810_(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState newState, boolean moved) {}
}
