/*
 * Shows one 54-slot page of a player's 108-slot storage as a container. The constructor copies
 * that page in, and every later change copies the whole page back into the shared list and marks
 * the saved data dirty.
 */
package com.example.villagerecruits.reve;

import net.minecraft.world.SimpleContainer;

final class ReveInventory extends SimpleContainer {
    private final ReveData data;
    private final ReveData.PlayerState state;
    private final int offset;
    private boolean ready;

    ReveInventory(ReveData data, ReveData.PlayerState state, int page) {
        super(ReveData.STORAGE_PAGE_SIZE);
        this.data = data;
        this.state = state;
        // The page is clamped to 0 or 1, so the offset is 0 or 54; page 5 is treated as page 1.
        this.offset = Math.max(0, Math.min(1, page)) * ReveData.STORAGE_PAGE_SIZE;

        for (int i = 0; i < ReveData.STORAGE_PAGE_SIZE; i++) {
            m_6836_(i, state.storage.get(offset + i).m_41777_());
        }
        // Setting items above fires the change hook, and this flag keeps those calls from copying
        // a half-filled page back into storage.
        ready = true;
    }

    // Writes this page back into the shared storage on every change.
    @Override
    public void m_6596_() {
        super.m_6596_();
        if (!ready) return;

        for (int i = 0; i < ReveData.STORAGE_PAGE_SIZE; i++) {
            state.storage.set(offset + i, m_8020_(i).m_41777_());
        }
        data.m_77762_();
    }
}
