// Stand-in for Minecraft 1.20.1's net.minecraft.world.MenuProvider: a named menu maker.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
    /** getDisplayName */
    Component m_5446_();
}
