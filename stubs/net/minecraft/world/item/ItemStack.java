// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ItemStack: a count of one item with its tag (enchantments,
// damage, custom name and whatever the code puts there); saves to and loads from a CompoundTag.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** of: the stack saved in the tag ("id", "Count", "tag"); empty when the id names no item. */
    public static ItemStack m_41712_(CompoundTag saved) {
        Item item = Items.byId(ResourceLocation.m_135820_(saved.m_128461_("id")));
        if (item == null || item == Items.f_41852_) return f_41583_;
        ItemStack stack = new ItemStack(item, saved.m_128445_("Count"));
        if (saved.m_128425_("tag", 10)) stack.tag = saved.m_128469_("tag").m_6426_();
        return stack;
    }

    /** isSameItemSameTags */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (a.m_41720_() != b.m_41720_()) return false;
        if (a.m_41619_() && b.m_41619_()) return true;
        return java.util.Objects.equals(a.tag, b.tag);
    }

    /** isEmpty */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    /** getItem */
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }

    /** useOn: the item's use on a block; on the server through Forge's hook, which raises the place event. */
    public net.minecraft.world.InteractionResult m_41661_(net.minecraft.world.item.context.UseOnContext context) {
        if (!context.m_43725_().m_5776_()) return net.minecraftforge.common.ForgeHooks.onPlaceItemIntoWorld(context);
        return m_41720_().m_6225_(context);
    }

    /** getCount */
    public int m_41613_() { return m_41619_() ? 0 : count; }

    /** setCount */
    public void m_41764_(int n) {
        if (this != f_41583_) count = n;
    }

    /** grow */
    public void m_41769_(int n) { m_41764_(count + n); }

    /** shrink */
    public void m_41774_(int n) { m_41764_(count - n); }

    /** split: takes up to n off this stack and hands them out as a new stack. */
    public ItemStack m_41620_(int n) {
        int taken = Math.min(n, m_41613_());
        ItemStack out = m_41777_();
        out.m_41764_(taken);
        m_41774_(taken);
        return out;
    }

    /** copy */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack c = new ItemStack(item, count);
        if (tag != null) c.tag = tag.m_6426_();
        return c;
    }

    /** getMaxStackSize */
    public int m_41741_() { return m_41720_().maxStackSize(); }

    /** isStackable */
    public boolean m_41753_() { return m_41741_() > 1 && (!m_41763_() || m_41773_() == 0); }

    /** isDamageableItem */
    public boolean m_41763_() {
        return !m_41619_() && item.maxDamage() > 0 && (tag == null || !tag.m_128471_("Unbreakable"));
    }

    /** getMaxDamage */
    public int m_41776_() { return m_41720_().maxDamage(); }

    /** getDamageValue */
    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }

    /** setDamageValue */
    public void m_41721_(int damage) { m_41784_().m_128405_("Damage", Math.max(0, damage)); }

    /** isEdible */
    public boolean m_41614_() { return m_41720_().getFoodProperties(this, null) != null; }

    /** getUseAnimation */
    public UseAnim m_41780_() { return m_41720_().useAnimation(this); }

    /** getDescriptionId */
    public String m_41778_() { return m_41720_().descriptionId(); }

    /** getHoverName: the custom name if one was set, else the item's name. */
    public Component m_41786_() {
        CompoundTag display = m_41737_("display");
        if (display != null && display.m_128425_("Name", 8)) return Component.m_237113_(display.m_128461_("Name"));
        return Component.m_237115_(m_41778_());
    }

    /** setHoverName */
    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41698_("display");
        if (name == null) display.m_128473_("Name");
        else display.m_128359_("Name", name.getString());
        return this;
    }

    /** hasTag */
    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }

    /** getTag */
    public CompoundTag m_41783_() { return tag; }

    /** getOrCreateTag */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** setTag */
    public void m_41751_(CompoundTag tag) { this.tag = tag; }

    /** getTagElement */
    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null;
    }

    /** getOrCreateTagElement */
    public CompoundTag m_41698_(String key) {
        if (tag != null && tag.m_128425_(key, 10)) return tag.m_128469_(key);
        CompoundTag c = new CompoundTag();
        m_41784_().m_128365_(key, c);
        return c;
    }

    /** enchant: adds the enchantment at that level to the stack's "Enchantments" list. */
    public void m_41663_(Enchantment enchantment, int level) {
        CompoundTag t = m_41784_();
        ListTag list = t.m_128437_("Enchantments", 10);
        t.m_128365_("Enchantments", list);
        CompoundTag e = new CompoundTag();
        e.m_128359_("id", enchantment.id());
        e.m_128405_("lvl", level);
        list.add(e);
    }

    /** is: whether the stack holds that item. */
    public boolean m_150930_(Item item) { return m_41720_() == item; }

    /** is: whether the stack's item is in the tag. */
    public boolean m_204117_(TagKey<Item> tag) { return !m_41619_() && tag.contains(m_41720_()); }

    /** copyWithCount */
    public ItemStack m_255036_(int n) {
        if (m_41619_()) return f_41583_;
        ItemStack c = m_41777_();
        c.m_41764_(n);
        return c;
    }

    /** Forge: the level of that enchantment on this stack (0 when absent). */
    public int getEnchantmentLevel(Enchantment enchantment) {
        if (tag == null) return 0;
        ListTag list = tag.m_128437_("Enchantments", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            if (e.m_128461_("id").equals(enchantment.id())) return e.m_128451_("lvl");
        }
        return 0;
    }

    /** getAttributeModifiers: what the item adds to its wearer's attributes in that slot. */
    public AttributeModifiers m_41638_(EquipmentSlot slot) { return m_41720_().attributeModifiers(slot); }

    /** save: writes id, Count and tag into the given tag and returns it. */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = Items.idOf(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) m_41613_());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    /** Forge: whether the item can do that tool action. */
    public boolean canPerformAction(ToolAction action) { return m_41720_().canPerformAction(this, action); }

    @Override
    public String toString() { return m_41613_() + " " + m_41720_(); }

    /** Attribute modifiers by attribute; an attribute with none answers an empty list. */
    public static final class AttributeModifiers extends HashMap<Attribute, List<AttributeModifier>> {
        @Override
        public List<AttributeModifier> get(Object key) {
            List<AttributeModifier> l = super.get(key);
            return l == null ? List.of() : l;
        }

        public void add(Attribute attribute, AttributeModifier modifier) {
            computeIfAbsent(attribute, a -> new ArrayList<>()).add(modifier);
        }
    }
}
