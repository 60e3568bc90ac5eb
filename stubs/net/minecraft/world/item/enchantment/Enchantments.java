// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.Enchantments: the enchantments the mod names, each
// registered under its "minecraft:" id in ForgeRegistries.ENCHANTMENTS.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Enchantments {
    /** protection */
    public static final Enchantment f_44965_ = register("protection", false);
    /** feather falling */
    public static final Enchantment f_44967_ = register("feather_falling", false);
    /** projectile protection */
    public static final Enchantment f_44969_ = register("projectile_protection", false);
    /** sharpness */
    public static final Enchantment f_44977_ = register("sharpness", true);
    /** fire aspect */
    public static final Enchantment f_44981_ = register("fire_aspect", false);
    /** power */
    public static final Enchantment f_44988_ = register("power", false);
    /** infinity */
    public static final Enchantment f_44952_ = register("infinity", false);
    /** quick charge */
    public static final Enchantment f_44960_ = register("quick_charge", false);

    private static Enchantment register(String name, boolean damage) {
        Enchantment e = new Enchantment("minecraft:" + name, damage);
        ForgeRegistries.ENCHANTMENTS.register(new ResourceLocation("minecraft", name), e);
        return e;
    }
}
