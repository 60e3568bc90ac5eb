// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.context.BlockPlaceContext: where and by whom a block item is
// being placed (from a use on a block: the clicked block if it may be replaced, else the one against its clicked face).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class BlockPlaceContext {
    private final Level level;
    private final Player player;
    private final ItemStack stack;
    private final BlockPos pos;

    public BlockPlaceContext(Level level, Player player, ItemStack stack, BlockPos pos) {
        this.level = level;
        this.player = player;
        this.stack = stack;
        this.pos = pos;
    }

    public BlockPlaceContext(UseOnContext context) {
        this(context.m_43725_(), context.m_43723_(), context.m_43722_(),
                context.m_43725_().m_8055_(context.m_8083_()).m_247087_()
                        ? context.m_8083_() : context.m_8083_().m_121945_(context.m_43719_()));
    }

    /** getLevel */
    public Level m_43725_() { return level; }

    /** getClickedPos */
    public BlockPos m_8083_() { return pos; }

    /** getPlayer */
    public Player m_43723_() { return player; }

    /** getItemInHand */
    public ItemStack m_43722_() { return stack; }
}
