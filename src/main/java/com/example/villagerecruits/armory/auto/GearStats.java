package com.example.villagerecruits.armory.auto;

import com.example.villagerecruits.armory.ArmorySlot;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * What a piece of gear is worth in a slot, read from the item itself so a modded
 * piece is judged as a vanilla one is: armour by its defence plus toughness,
 * a melee weapon by damage per second (its attack damage times its attack speed),
 * bows and crossbows by the damage of their shot. 0 when the item does not fit the slot.
 */
public final class GearStats {
    private GearStats() {}

    /** Player base attack damage and speed the item's modifiers add to. */
    private static final double BASE_DAMAGE = 1.0;
    private static final double BASE_SPEED = 4.0;

    public static double score(Item item, ArmorySlot slot) {
        if (item == null || slot == null) return 0;
        if (slot.isWeapon() || slot.isCarried()) {
            if (item instanceof CrossbowItem) return slot == ArmorySlot.RANGED ? 9 : 0;
            if (item instanceof BowItem) return slot == ArmorySlot.RANGED ? 6 : 0;
            if (slot == ArmorySlot.RANGED) return 0;
            ItemStack stack = new ItemStack(item);
            double damage = BASE_DAMAGE, speed = BASE_SPEED;
            for (AttributeModifier m : stack.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_))
                if (m.m_22217_() == AttributeModifier.Operation.ADDITION) damage += m.m_22218_();
            for (AttributeModifier m : stack.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22283_))
                if (m.m_22217_() == AttributeModifier.Operation.ADDITION) speed += m.m_22218_();
            if (damage <= BASE_DAMAGE) return 0; // no weapon at all
            return damage * Math.max(0.1, speed);
        }
        if (item instanceof ArmorItem armor && armor.m_40402_() == slot.vanillaSlot()) {
            return armor.m_40404_() + armor.m_40405_();
        }
        return 0;
    }
}
