// Stand-in for Minecraft 1.20.1's net.minecraft.commands.CommandSource: what receives a command's feedback.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface CommandSource {
    void m_213846_(Component message);
}
