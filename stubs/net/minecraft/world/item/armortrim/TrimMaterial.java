// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.armortrim.TrimMaterial: the material of an armour trim.
package net.minecraft.world.item.armortrim;

public class TrimMaterial {
}
