// Stand-in for Forge 1.20.1's net.minecraftforge.client.gui.widget.ExtendedButton: a Button made from its
// position, size, label and press handler.
package net.minecraftforge.client.gui.widget;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ExtendedButton extends Button {
    public ExtendedButton(int xPos, int yPos, int width, int height, Component displayString, OnPress handler) {
        super(xPos, yPos, width, height, displayString, handler);
    }
}
