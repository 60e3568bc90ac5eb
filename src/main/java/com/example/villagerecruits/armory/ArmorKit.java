package com.example.villagerecruits.armory;

import net.minecraft.nbt.CompoundTag;

/**
 * One armour kit of a gear set: a pinned item id per armour slot (head, chest,
 * legs, feet). Ids are registry-name strings; an empty string means "not
 * pinned". Round-trips through NBT, skipping blank slots.
 */
public final class ArmorKit {

    /** The armour slots a kit holds, in display order. */
    public static final ArmorySlot[] SLOTS = {
            ArmorySlot.HEAD, ArmorySlot.CHEST, ArmorySlot.LEGS, ArmorySlot.FEET };

    public String head = "";
    public String chest = "";
    public String legs = "";
    public String feet = "";

    /** True for the four armour slots a kit holds. */
    public static boolean isArmorSlot(ArmorySlot slot) {
        return slot == ArmorySlot.HEAD || slot == ArmorySlot.CHEST
                || slot == ArmorySlot.LEGS || slot == ArmorySlot.FEET;
    }

    /** The id pinned in an armour slot; "" for none or a non-armour slot. */
    public String get(ArmorySlot slot) {
        if (slot == null) return "";
        return switch (slot) {
            case HEAD -> head;
            case CHEST -> chest;
            case LEGS -> legs;
            case FEET -> feet;
            default -> "";
        };
    }

    /** Pins an id in an armour slot (null clears it); non-armour slots are ignored. */
    public void set(ArmorySlot slot, String id) {
        if (slot == null) return;
        String v = id == null ? "" : id.trim();
        switch (slot) {
            case HEAD -> head = v;
            case CHEST -> chest = v;
            case LEGS -> legs = v;
            case FEET -> feet = v;
            default -> { }
        }
    }

    public boolean isEmpty() {
        return head.isEmpty() && chest.isEmpty() && legs.isEmpty() && feet.isEmpty();
    }

    public ArmorKit copy() {
        ArmorKit out = new ArmorKit();
        out.head = head;
        out.chest = chest;
        out.legs = legs;
        out.feet = feet;
        return out;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        for (ArmorySlot slot : SLOTS) {
            String id = get(slot);
            if (!id.isBlank()) tag.m_128359_(slot.name(), id);
        }
        return tag;
    }

    public static ArmorKit load(CompoundTag tag) {
        ArmorKit kit = new ArmorKit();
        if (tag == null) return kit;
        for (ArmorySlot slot : SLOTS) kit.set(slot, tag.m_128461_(slot.name()));
        return kit;
    }
}
