// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.TieredItem: a weapon or tool that adds attack damage and
// attack speed to its holder's main hand.
package net.minecraft.world.item;

import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class TieredItem extends Item {
    private static final UUID ATTACK_DAMAGE_ID = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    private static final UUID ATTACK_SPEED_ID = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");

    private final float attackDamage;
    private final float attackSpeed;
    private final float tierBonus;

    public TieredItem(float attackDamage, float attackSpeed, Item.Properties properties) {
        this(attackDamage, attackSpeed, 0, properties);
    }

    public TieredItem(float attackDamage, float attackSpeed, float tierBonus, Item.Properties properties) {
        super(properties);
        this.tierBonus = tierBonus;
        this.attackDamage = attackDamage;
        this.attackSpeed = attackSpeed;
    }

    public TieredItem(Item.Properties properties) {
        this(0, 0, properties);
    }

    /** getTier: its material, whose damage bonus is the weapon's attack damage over the base of its kind. */
    public Tier m_43314_() { return () -> tierBonus; }

    @Override
    public ItemStack.AttributeModifiers attributeModifiers(EquipmentSlot slot) {
        ItemStack.AttributeModifiers out = new ItemStack.AttributeModifiers();
        if (slot == EquipmentSlot.MAINHAND) {
            out.add(Attributes.f_22281_, new AttributeModifier(ATTACK_DAMAGE_ID, "Weapon modifier", attackDamage, AttributeModifier.Operation.ADDITION));
            out.add(Attributes.f_22283_, new AttributeModifier(ATTACK_SPEED_ID, "Weapon modifier", attackSpeed, AttributeModifier.Operation.ADDITION));
        }
        return out;
    }
}
