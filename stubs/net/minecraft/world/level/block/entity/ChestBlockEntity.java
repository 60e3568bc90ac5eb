// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.ChestBlockEntity: the 27 slots of a chest,
// saved and loaded as "Items".
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends RandomizableContainerBlockEntity implements Container {
    private final NonNullList<ItemStack> items = NonNullList.m_122780_(27, ItemStack.f_41583_);

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.f_58918_, pos, state);
    }

    @Override
    public int m_6643_() { return items.size(); }

    /**
     * Out-of-range slots read as the empty stack and are ignored on write here, where the game's
     * item list throws.
     */
    @Override
    public ItemStack m_8020_(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_; }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot < 0 || slot >= items.size()) return;
        items.set(slot, stack);
        m_6596_();
    }

    @Override
    public void m_6211_() {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.f_41583_);
        m_6596_();
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        m_6211_();
        ContainerHelper.m_18980_(tag, items);
    }

    @Override
    protected void m_183515_(CompoundTag tag) { ContainerHelper.m_18973_(tag, items); }
}
