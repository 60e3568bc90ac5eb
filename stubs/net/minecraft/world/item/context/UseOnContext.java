// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.context.UseOnContext: a player using the item in a hand on
// the block a hit result names.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {
    private final Player player;
    private final InteractionHand hand;
    private final BlockHitResult hit;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hit) {
        this.player = player;
        this.hand = hand;
        this.hit = hit;
    }

    /** getLevel */
    public Level m_43725_() { return player.m_9236_(); }

    /** getPlayer */
    public Player m_43723_() { return player; }

    /** getHand */
    public InteractionHand m_43724_() { return hand; }

    /** getItemInHand */
    public ItemStack m_43722_() { return player.m_21120_(hand); }

    /** getClickedPos */
    public BlockPos m_8083_() { return hit.m_82425_(); }

    /** getClickedFace */
    public Direction m_43719_() { return hit.m_82434_(); }
}
