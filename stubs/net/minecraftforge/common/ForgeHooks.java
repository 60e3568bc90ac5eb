// Stand-in for Forge 1.20.1's net.minecraftforge.common.ForgeHooks: the hooks the server's game mode calls around a
// player's clicks: the left click on a block, the break event, the right click on a block, and the item's use on a
// block with the place event for the block it set (undone, with the item given back, when a listener cancels it; a
// bucket's use raises none, as in Forge: the bucket has its own event).
package net.minecraftforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

public final class ForgeHooks {
    private ForgeHooks() {
    }

    public static PlayerInteractEvent.LeftClickBlock onLeftClickBlock(Player player, BlockPos pos, Direction face) {
        PlayerInteractEvent.LeftClickBlock event = new PlayerInteractEvent.LeftClickBlock(player, pos, face);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    public static PlayerInteractEvent.RightClickBlock onRightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit.m_82434_());
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /** Posts BreakEvent; true when the block may go. */
    public static boolean onBlockBreakEvent(Level level, Player player, BlockPos pos) {
        return !MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), player));
    }

    /** The item's use on the block; a block it set there is announced by EntityPlaceEvent. */
    public static InteractionResult onPlaceItemIntoWorld(UseOnContext context) {
        ItemStack stack = context.m_43722_();
        Level level = context.m_43725_();
        int count = stack.m_41613_();
        boolean bucket = stack.m_41720_() instanceof net.minecraft.world.item.BucketItem;
        BlockPos placeAt = new BlockPlaceContext(context).m_8083_();
        BlockState before = level.m_8055_(placeAt);
        InteractionResult result = stack.m_41720_().m_6225_(context);
        BlockState placed = level.m_8055_(placeAt);
        if (context.m_43723_() != null && placed != before && !bucket) {
            BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(new BlockSnapshot(level, placeAt, before),
                    level.m_8055_(placeAt.m_121945_(context.m_43719_().m_122424_())), placed, context.m_43723_());
            if (MinecraftForge.EVENT_BUS.post(event)) {
                level.m_7731_(placeAt, before, 3);
                stack.m_41764_(count);
                return InteractionResult.FAIL;
            }
        }
        return result;
    }
}
