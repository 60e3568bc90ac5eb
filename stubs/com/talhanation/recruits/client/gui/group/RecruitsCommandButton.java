// Stand-in for the Recruits mod's com.talhanation.recruits.client.gui.group.RecruitsCommandButton: a button of the
// command screen at a position with a label; written from its callers in this project.
package com.talhanation.recruits.client.gui.group;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class RecruitsCommandButton extends Button {
    public static final int WIDTH = 80;
    public static final int HEIGHT = 20;

    public RecruitsCommandButton(int x, int y, Component label, Button.OnPress onPress) {
        super(x - WIDTH / 2, y - HEIGHT / 2, WIDTH, HEIGHT, label, onPress);
    }
}
