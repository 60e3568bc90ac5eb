// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ArmorItem: a piece of armour worn in one slot, with its
// defense and toughness.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    private final Type type;
    private final int defense;
    private final float toughness;

    public ArmorItem(Type type, int defense, float toughness, Item.Properties properties) {
        super(properties);
        this.type = type;
        this.defense = defense;
        this.toughness = toughness;
    }

    /** getDefense */
    public int m_40404_() { return defense; }

    /** getToughness */
    public float m_40405_() { return toughness; }

    /** getEquipmentSlot */
    public EquipmentSlot m_40402_() { return type.slot; }

    public enum Type {
        HELMET(EquipmentSlot.HEAD), CHESTPLATE(EquipmentSlot.CHEST), LEGGINGS(EquipmentSlot.LEGS), BOOTS(EquipmentSlot.FEET);

        private final EquipmentSlot slot;

        Type(EquipmentSlot slot) {
            this.slot = slot;
        }
    }
}
