// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Item: an item kind with its stack size, durability and food.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final int maxDamage;
    private final FoodProperties food;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.food = properties.food;
    }

    @Override
    public Item m_5456_() { return this; }

    int maxStackSize() { return maxStackSize; }

    int maxDamage() { return maxDamage; }

    /** Forge: the food this stack gives the entity, or null when it is not edible. */
    public FoodProperties getFoodProperties(ItemStack stack, LivingEntity entity) { return food; }

    /** isFoil: whether the stack shows the enchantment glint. */
    public boolean m_5812_(ItemStack stack) { return stack.m_41783_() != null && stack.m_41783_().m_128441_("Enchantments"); }

    /** useOn: the item used on a block; nothing happens by default. */
    public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext context) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** inventoryTick: called each tick for a stack in an entity's inventory; nothing by default. */
    public void m_6883_(ItemStack stack, Level level, net.minecraft.world.entity.Entity holder, int slot, boolean selected) {}

    /** appendHoverText: adds this item's tooltip lines (none by default). */
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {}

    /** Forge: whether the item can do that tool action (a shield can block). */
    public boolean canPerformAction(ItemStack stack, ToolAction action) {
        return action == ToolActions.SHIELD_BLOCK && this instanceof ShieldItem;
    }

    /** How the item is held while used. */
    public UseAnim useAnimation(ItemStack stack) { return UseAnim.NONE; }

    /** The translation key, from the item's registry id. */
    public String descriptionId() {
        ResourceLocation id = Items.idOf(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    /** What the item adds to its holder's attributes in that slot (nothing by default). */
    public ItemStack.AttributeModifiers attributeModifiers(EquipmentSlot slot) { return new ItemStack.AttributeModifiers(); }

    @Override
    public String toString() {
        ResourceLocation id = Items.idOf(this);
        return id == null ? super.toString() : id.toString();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        FoodProperties food;

        public Properties() {}

        /** Durability (an item that wears down stacks to one). */
        public Properties durability(int n) {
            this.maxDamage = n;
            this.maxStackSize = 1;
            return this;
        }

        /** Food this item gives. */
        public Properties food(FoodProperties food) {
            this.food = food;
            return this;
        }

        /** stacksTo */
        public Properties m_41487_(int n) {
            this.maxStackSize = n;
            return this;
        }
    }
}
