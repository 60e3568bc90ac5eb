// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket: tells a client the
// state a block now has.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Cannot be written to a buffer or handled, unlike Minecraft's packet.
 */
public class ClientboundBlockUpdatePacket implements Packet<Object> {
    private final BlockPos pos;
    private final BlockState state;

    public ClientboundBlockUpdatePacket(BlockGetter level, BlockPos pos) {
        this.pos = pos.m_7949_();
        this.state = level.m_8055_(pos);
    }

    public BlockPos getPos() { return pos; }

    public BlockState getBlockState() { return state; }
}
