// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayerGameMode (with Forge's hooks): what the
// server does with a player's clicks on blocks and with the item in hand: a left click on a block (Forge's
// LeftClickBlock) breaks it at once unless Forge's BreakEvent is canceled; a right click on a block (Forge's
// RightClickBlock) uses the block, else the held item on it (a block item places its block); a right click in the
// air (Forge's RightClickItem) uses the held item.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
    /** player. */
    protected final ServerPlayer f_9245_;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.f_9245_ = player;
    }

    /** handleBlockBreakAction (start of destroying): the left click, then the block is destroyed. */
    public void m_214168_(BlockPos pos, Direction face) {
        if (ForgeHooks.onLeftClickBlock(f_9245_, pos, face).isCanceled()) return;
        // A block of no hardness to wear down (bedrock) never breaks under a survival player's hits.
        Level level = f_9245_.m_9236_();
        if (!f_9245_.m_7500_() && level.m_8055_(pos).m_60800_(level, pos) < 0.0F) return;
        m_9280_(pos);
    }

    /** destroyBlock: Forge's break event, then the block goes (its fluid, or air, takes its place). */
    public boolean m_9280_(BlockPos pos) {
        Level level = f_9245_.m_9236_();
        if (level.m_8055_(pos).m_60795_() || !ForgeHooks.onBlockBreakEvent(level, f_9245_, pos)) return false;
        return level.m_46953_(pos, true, f_9245_);
    }

    /** useItemOn: Forge's right click on the block; then the block's own use, else the held item's use on it. */
    public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.m_82425_();
        PlayerInteractEvent.RightClickBlock event = ForgeHooks.onRightClickBlock(player, hand, pos, hit);
        if (event.isCanceled()) return event.getCancellationResult();
        BlockState state = level.m_8055_(pos);
        boolean bypass = player.m_6144_() && (!player.m_21205_().m_41619_() || !player.m_21206_().m_41619_());
        if (!bypass) {
            InteractionResult used = state.m_60664_(level, player, hand, hit);
            if (used == InteractionResult.SUCCESS) return used;
        }
        if (stack.m_41619_()) return InteractionResult.PASS;
        return stack.m_41661_(new UseOnContext(player, hand, hit));
    }

    /** useItem: Forge's right click with the item in the air (the stand-in items have no use of their own). */
    public InteractionResult m_6261_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        return InteractionResult.PASS;
    }
}
