// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.EnchantmentHelper: reads enchantments off stacks.
package net.minecraft.world.item.enchantment;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class EnchantmentHelper {
    /** getDamageBonus: the melee bonus of every enchantment on the stack against that mob type. */
    public static float m_44833_(ItemStack stack, MobType type) {
        if (stack.m_41783_() == null) return 0.0F;
        float bonus = 0.0F;
        ListTag list = stack.m_41783_().m_128437_("Enchantments", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            Enchantment ench = ForgeRegistries.ENCHANTMENTS.getValue(ResourceLocation.m_135820_(e.m_128461_("id")));
            if (ench != null) bonus += ench.m_7335_(e.m_128451_("lvl"), type);
        }
        return bonus;
    }
}
