// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EquipmentSlot: the equipment slots of a living entity.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND("mainhand"), OFFHAND("offhand"), FEET("feet"), LEGS("legs"), CHEST("chest"), HEAD("head");

    private final String name;

    EquipmentSlot(String name) {
        this.name = name;
    }

    /** getName */
    public String m_20751_() { return name; }
}
