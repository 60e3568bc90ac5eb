/*
 * Shows one 54-slot page of a player's stored items as a container. It copies the page in on
 * creation and writes the whole page back, marking the saved data dirty, after every change.
 */
package com.example.villagerecruits.thaiflush;

import net.minecraft.world.SimpleContainer;

final class ThaiFlushInventory extends SimpleContainer {
    private final ThaiFlushData data;
    private final ThaiFlushData.PlayerState state;
    private final int offset;
    /**
     * Stays false while the constructor fills the slots, so the setItem calls there do not write a
     * half-filled page back into storage.
     */
    private boolean ready;

    ThaiFlushInventory(ThaiFlushData data, ThaiFlushData.PlayerState state, int page) {
        super(ThaiFlushData.STORAGE_PAGE_SIZE);
        this.data = data;
        this.state = state;
        // The page is clamped to 0 or 1, so page 5 maps to offset 54 and a negative page to 0.
        this.offset = Math.max(0, Math.min(1, page)) * ThaiFlushData.STORAGE_PAGE_SIZE;
        for (int i = 0; i < ThaiFlushData.STORAGE_PAGE_SIZE; i++) {
            super.m_6836_(i, state.storage.get(this.offset + i).m_41777_());
        }
        this.ready = true;
    }

    @Override
    public void m_6596_() {
        super.m_6596_();
        if (!ready) return;
        for (int i = 0; i < ThaiFlushData.STORAGE_PAGE_SIZE; i++) {
            state.storage.set(offset + i, m_8020_(i).m_41777_());
        }
        data.m_77762_();
    }
}
