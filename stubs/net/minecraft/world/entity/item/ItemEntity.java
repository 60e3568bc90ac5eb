// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.item.ItemEntity: an item stack lying in the world, with a
// pickup delay that counts down each tick.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final EntityType<ItemEntity> TYPE = new EntityType<>(ItemEntity::new, MobCategory.MISC, "item");

    private ItemStack item = ItemStack.f_41583_;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        setSize(0.25F, 0.25F);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(TYPE, level);
        m_6034_(x, y, z);
        this.item = stack;
        // Minecraft's constructor leaves the pickup delay at 0 and gives the item a small random
        // motion.
        this.pickupDelay = 10;
    }

    /** getName: its custom name, else its item's name. */
    @Override
    public net.minecraft.network.chat.Component m_7755_() {
        return m_8077_() ? m_7770_() : net.minecraft.network.chat.Component.m_237115_(item.m_41778_());
    }

    /** getItem / setItem */
    public ItemStack m_32055_() { return item; }
    public void m_32045_(ItemStack stack) { this.item = stack; }

    /** hasPickUpDelay */
    public boolean m_32063_() { return pickupDelay > 0; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Minecraft never counts down a delay of 32767 and also despawns items by age.
        if (pickupDelay > 0) pickupDelay--;
        if (item.m_41619_()) m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("PickupDelay", pickupDelay);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        pickupDelay = tag.m_128451_("PickupDelay");
        item = ItemStack.m_41712_(tag.m_128469_("Item"));
    }
}
