package com.example.villagerecruits.economy.merchant;

import com.talhanation.workers.entities.MerchantEntity;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The merchant's wallet: the emeralds he physically carries in his inventory,
 * counted, paid in and paid out, and the trade category his record gives him.
 */
public final class MerchantTradeEngine {
    private MerchantTradeEngine() {}

    /** The category of the record that owns this merchant; MIXED when no record names him. */
    public static MerchantData.Cat categoryOf(MerchantEntity m) {
        MerchantData.Rec rec = m == null ? null : MerchantData.recordByUuid(m.m_20148_());
        return rec == null || rec.cat == null ? MerchantData.Cat.MIXED : rec.cat;
    }

    /** Emeralds in the merchant's inventory. */
    public static int countEmeralds(MerchantEntity m) {
        if (m == null) {
            return 0;
        }
        SimpleContainer inv = m.getInventory();
        int total = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            if (!st.m_41619_() && st.m_150930_(Items.f_42616_)) {
                total += st.m_41613_();
            }
        }
        return total;
    }

    /**
     * Emeralds the merchant can pay out right now. {@code treasury} marks a draw by the
     * faction's treasury rather than a trade; no emeralds are held back from either, so the
     * budget is the whole wallet.
     */
    public static int tradeBudget(MerchantEntity m, boolean treasury) {
        return countEmeralds(m);
    }

    /** Puts up to {@code amount} emeralds into the merchant's inventory; returns how many fitted. */
    public static int depositEmeralds(MerchantEntity m, int amount) {
        if (m == null || amount <= 0) {
            return 0;
        }
        SimpleContainer inv = m.getInventory();
        int left = amount;
        while (left > 0) {
            int batch = Math.min(left, 64);
            ItemStack rest = inv.m_19173_(new ItemStack(Items.f_42616_, batch));
            int placed = batch - rest.m_41613_();
            left -= placed;
            if (placed < batch) {
                break; // inventory full
            }
        }
        return amount - left;
    }

    /** Takes up to {@code amount} emeralds out of the merchant's inventory; returns how many were taken. */
    public static int withdrawEmeralds(MerchantEntity m, int amount) {
        if (m == null || amount <= 0) {
            return 0;
        }
        SimpleContainer inv = m.getInventory();
        int left = amount;
        for (int i = 0; i < inv.m_6643_() && left > 0; i++) {
            ItemStack st = inv.m_8020_(i);
            if (st.m_41619_() || !st.m_150930_(Items.f_42616_)) {
                continue;
            }
            int take = Math.min(left, st.m_41613_());
            st.m_41774_(take);
            inv.m_6836_(i, st.m_41619_() ? ItemStack.f_41583_ : st);
            left -= take;
        }
        return amount - left;
    }
}
