// Part of the Easy Villagers stand-in (no counterpart by this name): its mod class (mod id easy_villagers), with which
// its event subscribers (picking villagers up) are registered.
package de.maxhenkel.easyvillagers;

import net.minecraftforge.fml.common.Mod;

@Mod("easy_villagers")
public class EasyVillagersMod {
}
