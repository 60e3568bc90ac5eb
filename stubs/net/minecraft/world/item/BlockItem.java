// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BlockItem: an item that places its block where it is used.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
    }

    /** getBlockEntityData: the stack's "BlockEntityTag", or null. */
    public static CompoundTag m_186336_(ItemStack stack) { return stack.m_41737_("BlockEntityTag"); }

    /** setBlockEntityData: stores the tag (less its "id") as the stack's "BlockEntityTag"; an empty tag removes it. */
    public static void m_186338_(ItemStack stack, BlockEntityType<?> type, CompoundTag tag) {
        CompoundTag data = tag.m_6426_();
        data.m_128473_("id");
        if (data.m_128456_()) {
            if (stack.m_41783_() != null) stack.m_41783_().m_128473_("BlockEntityTag");
        } else {
            stack.m_41784_().m_128365_("BlockEntityTag", data);
        }
    }

    /** getBlock */
    public Block m_40614_() { return block; }

    /** useOn: places the block. */
    @Override
    public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext context) {
        return m_40576_(new BlockPlaceContext(context));
    }

    /** place: the block's default state where the context says, one item used up. */
    public net.minecraft.world.InteractionResult m_40576_(BlockPlaceContext context) {
        if (!context.m_43725_().m_8055_(context.m_8083_()).m_247087_() || !m_7429_(context, block.m_49966_())) {
            return net.minecraft.world.InteractionResult.FAIL;
        }
        context.m_43722_().m_41774_(1);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** placeBlock: sets the state at the clicked position of the context's level. */
    protected boolean m_7429_(BlockPlaceContext context, BlockState state) {
        return context.m_43725_().m_7731_(context.m_8083_(), state, 11);
    }

    /** registerBlocks: records which item places this block. */
    public void m_6192_(Map<Block, Item> blockToItemMap, Item item) {
        blockToItemMap.put(block, item);
    }

    /** Forge: forgets which item places this block. */
    public void removeFromBlockToItemMap(Map<Block, Item> blockToItemMap, Item item) {
        blockToItemMap.remove(block);
    }
}
