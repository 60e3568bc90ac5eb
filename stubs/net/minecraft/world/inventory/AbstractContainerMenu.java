// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.AbstractContainerMenu: a container menu with its id
// and slots.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;

public abstract class AbstractContainerMenu {
    /** slots */
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122780_(0, null);
    /** containerId */
    public final int f_38840_;
    private int changes;

    protected AbstractContainerMenu() {
        this(0);
    }

    protected AbstractContainerMenu(int containerId) {
        this.f_38840_ = containerId;
    }

    /** addSlot */
    protected Slot m_38897_(Slot slot) {
        f_38839_.add(slot);
        return slot;
    }

    /** broadcastChanges: the contents are sent to the viewer (counted here). */
    public void m_150429_() { changes++; }
}
