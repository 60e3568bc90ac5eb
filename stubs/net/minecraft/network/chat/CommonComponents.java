// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.CommonComponents: frequently used components.
package net.minecraft.network.chat;

public class CommonComponents {
    /** "OFF" */
    public static final Component f_130654_ = Component.m_237115_("options.off");
}
