// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.Window: the game window's size in GUI-scaled
// pixels and the keys held down in it (no real window is opened here).
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class Window {
    private int guiScaledWidth;
    private int guiScaledHeight;
    private final Set<Integer> heldKeys = new HashSet<>();

    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    /** getGuiScaledWidth. */
    public int m_85443_() { return guiScaledWidth; }

    /** getGuiScaledHeight. */
    public int m_85444_() { return guiScaledHeight; }

    /** Whether the key (GLFW key code) is held down. */
    public boolean isKeyDown(int key) { return heldKeys.contains(key); }

    /** A key (GLFW key code) went down or up. */
    public void setKeyDown(int key, boolean down) {
        if (down) heldKeys.add(key); else heldKeys.remove(key);
    }
}
