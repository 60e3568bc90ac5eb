// Stand-in for Minecraft 1.20.1's net.minecraft.world.SimpleContainer: a container that keeps its stacks in a list
// and adds items by merging into matching stacks first.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private static final int MAX_STACK = 64;
    private final int size;
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    @Override
    public int m_6643_() { return size; }

    @Override
    public ItemStack m_8020_(int slot) { return slot >= 0 && slot < size ? items.get(slot) : ItemStack.f_41583_; }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
        if (!stack.m_41619_() && stack.m_41613_() > MAX_STACK) stack.m_41764_(MAX_STACK);
        m_6596_();
    }

    /** addItem: merges into matching stacks, then fills empty slots; hands back what did not fit. */
    public ItemStack m_19173_(ItemStack stack) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack rest = stack.m_41777_();
        for (int i = 0; i < size && !rest.m_41619_(); i++) {
            ItemStack s = items.get(i);
            if (!s.m_41619_() && ItemStack.m_150942_(s, rest)) {
                int moved = Math.min(Math.min(MAX_STACK, s.m_41741_()) - s.m_41613_(), rest.m_41613_());
                if (moved > 0) {
                    s.m_41769_(moved);
                    rest.m_41774_(moved);
                }
            }
        }
        for (int i = 0; i < size && !rest.m_41619_(); i++) {
            if (items.get(i).m_41619_()) {
                // The game's addItem puts all that is left into the first empty slot at once. Here
                // it is split by the lesser of 64 and the item's own limit.
                int put = Math.min(rest.m_41613_(), Math.min(MAX_STACK, rest.m_41741_()));
                ItemStack placed = rest.m_41777_();
                placed.m_41764_(put);
                items.set(i, placed);
                rest.m_41774_(put);
            }
        }
        m_6596_();
        return rest.m_41619_() ? ItemStack.f_41583_ : rest;
    }

    /**
     * This is empty here, while the game's setChanged tells any listeners.
     */
    @Override
    public void m_6596_() {}

    @Override
    public void m_6211_() {
        for (int i = 0; i < size; i++) items.set(i, ItemStack.f_41583_);
        m_6596_();
    }

    @Override
    public String toString() { return items.toString(); }
}
