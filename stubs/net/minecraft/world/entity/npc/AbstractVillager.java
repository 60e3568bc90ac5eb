// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.AbstractVillager: a villager-like trader with its
// eight-slot inventory.
package net.minecraft.world.entity.npc;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob {
    private final SimpleContainer inventory = new SimpleContainer(8);

    public AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    /** getInventory */
    public SimpleContainer m_35311_() { return inventory; }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        net.minecraft.nbt.ListTag items = new net.minecraft.nbt.ListTag();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            if (!inventory.m_8020_(i).m_41619_()) items.add(inventory.m_8020_(i).m_41739_(new CompoundTag()));
        }
        // Only the inventory is saved here; Minecraft's AbstractVillager also saves its trade
        // offers.
        tag.m_128365_("Inventory", items);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_6211_();
        net.minecraft.nbt.ListTag items = tag.m_128437_("Inventory", 10);
        for (int i = 0; i < items.size(); i++) {
            ItemStack s = ItemStack.m_41712_(items.m_128728_(i));
            if (!s.m_41619_()) inventory.m_19173_(s);
        }
    }
}
