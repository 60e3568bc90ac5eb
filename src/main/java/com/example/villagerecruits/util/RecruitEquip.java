package com.example.villagerecruits.util;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Puts a stack on a recruit: the worn slot and its backpack mirror (the inventory slot the
 * recruit maps to that equipment slot) get the same stack, so the two never disagree.
 */
public final class RecruitEquip {
    private RecruitEquip() {
    }

    public static void equip(AbstractRecruitEntity recruit, EquipmentSlot slot, ItemStack stack) {
        if (recruit == null || slot == null) return;
        ItemStack worn = stack == null ? ItemStack.f_41583_ : stack;
        recruit.m_8061_(slot, worn);
        SimpleContainer inv = recruit.getInventory();
        int mirror = recruit.getInventorySlotIndex(slot);
        if (inv != null && mirror >= 0 && mirror < inv.m_6643_()) {
            inv.m_6836_(mirror, worn);
            inv.m_6596_();
        }
    }
}
