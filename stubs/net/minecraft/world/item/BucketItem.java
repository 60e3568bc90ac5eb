// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BucketItem: a bucket. Used on a block (the launcher's right
// click on a block face, standing in for vanilla's use after its ray cast) it posts Forge's FillBucketEvent first (with
// the stack, the level and the block hit; canceled, nothing happens); then an empty bucket takes the water clicked (a
// water bucket in hand), a full one pours its fluid into the clicked block if that may be replaced, else into the one
// on the clicked face (an empty bucket in hand).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.FillBucketEvent;

public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Item.Properties properties) {
        super(properties);
        this.content = content;
    }

    /** Forge: the fluid the bucket holds (empty for an empty bucket). */
    public Fluid getFluid() { return content; }

    /** useOn: Forge's FillBucketEvent, then the water taken or the fluid poured. */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        ItemStack stack = context.m_43722_();
        BlockPos clicked = context.m_8083_();
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(clicked), context.m_43719_(), clicked, false);
        if (MinecraftForge.EVENT_BUS.post(new FillBucketEvent(player, stack, level, hit))) return InteractionResult.FAIL;
        if (content == Fluids.f_76191_) {
            if (level.m_8055_(clicked).m_60734_() != Blocks.f_49990_) return InteractionResult.PASS;
            level.m_7731_(clicked, Blocks.f_50016_.m_49966_(), 11);
            handOver(player, context.m_43724_(), stack, Items.f_42447_);
            return InteractionResult.SUCCESS;
        }
        BlockPos at = level.m_8055_(clicked).m_247087_() ? clicked : clicked.m_121945_(context.m_43719_());
        if (!level.m_8055_(at).m_247087_()) return InteractionResult.FAIL;
        level.m_7731_(at, content.defaultFluidState().blockState(), 11);
        handOver(player, context.m_43724_(), stack, Items.f_42446_);
        return InteractionResult.SUCCESS;
    }

    /** The used bucket becomes the result; of a stack of buckets, one is used and the result goes to the inventory. */
    private static void handOver(Player player, InteractionHand hand, ItemStack stack, Item result) {
        if (stack.m_41613_() == 1) {
            player.m_21008_(hand, new ItemStack(result));
            return;
        }
        stack.m_41774_(1);
        player.m_150109_().m_150079_(new ItemStack(result));
    }
}
