// Stand-in for Curios' API: the slot types (every living entity has each of them), what fits a slot (the items of the
// slot's tag), and each entity's curios inventory, kept in the entity's persistent data so it is saved with it.
package curios;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class CuriosApi {
    private CuriosApi() {}

    private static final String INVENTORY = "curios:inventory";
    private static final Map<String, Set<Item>> SLOTS = new LinkedHashMap<>();

    static synchronized void registerSlot(String slot, Item... fits) {
        SLOTS.put(slot, Set.of(fits));
    }

    /** The slot types an entity of this kind has, in Curios' order (every living kind has them all). */
    public static synchronized List<String> getEntitySlots(EntityType<?> type) {
        return type == null ? List.of() : new ArrayList<>(SLOTS.keySet());
    }

    /** The icon of an empty slot of this type, or null for an unknown slot. */
    public static synchronized ResourceLocation getSlotIcon(String slot) {
        return SLOTS.containsKey(slot) ? new ResourceLocation(CuriosMod.MOD_ID, "slot/empty_" + slot + "_slot") : null;
    }

    /** Whether the stack's item is in the slot's tag. */
    public static synchronized boolean isStackValid(String slot, ItemStack stack) {
        return stack != null && !stack.m_41619_() && SLOTS.getOrDefault(slot, Set.of()).contains(stack.m_41720_());
    }

    /** Puts a copy of one of the stack into the entity's slot (an empty stack empties it); false for a slot it lacks or a stack that does not fit. */
    public static boolean setEquipped(LivingEntity entity, String slot, ItemStack stack) {
        if (entity == null || !getEntitySlots(entity.m_6095_()).contains(slot)) return false;
        CompoundTag inventory = entity.getPersistentData().m_128469_(INVENTORY);
        if (stack == null || stack.m_41619_()) {
            inventory.m_128473_(slot);
        } else {
            if (!isStackValid(slot, stack)) return false;
            ItemStack one = stack.m_41777_();
            one.m_41764_(1);
            inventory.m_128365_(slot, one.m_41739_(new CompoundTag()));
        }
        entity.getPersistentData().m_128365_(INVENTORY, inventory);
        return true;
    }

    /** What the entity wears in the slot; empty when nothing. */
    public static ItemStack getEquipped(LivingEntity entity, String slot) {
        if (entity == null) return ItemStack.f_41583_;
        CompoundTag inventory = entity.getPersistentData().m_128469_(INVENTORY);
        return inventory.m_128441_(slot) ? ItemStack.m_41712_(inventory.m_128469_(slot)) : ItemStack.f_41583_;
    }
}
