// Stand-in for Minecraft 1.20.1's net.minecraft.client.KeyMapping: a named key binding (GLFW key code) in a
// category; the keyboard handler clicks and holds the mapping bound to a pressed key, and whoever handles the
// binding takes its clicks with consumeClick.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private final String category;
    private int key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.key = keyCode;
        this.category = category;
        ALL.put(name, this);
    }

    /** click: the mapping bound to the key counts one click. */
    public static void m_90835_(int keyCode) {
        for (KeyMapping mapping : ALL.values()) if (mapping.key == keyCode) mapping.clickCount++;
    }

    /** set: the mappings bound to the key are held down or let go. */
    public static void m_90837_(int keyCode, boolean down) {
        for (KeyMapping mapping : ALL.values()) if (mapping.key == keyCode) mapping.m_7249_(down);
    }

    /** consumeClick: takes one click, if there is one. */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** isDown. */
    public boolean m_90857_() {
        return isDown;
    }

    /** setDown. */
    public void m_7249_(boolean down) {
        this.isDown = down;
    }

    /** getName. */
    public String m_90860_() {
        return name;
    }

    /** getCategory. */
    public String m_90858_() {
        return category;
    }

    /** getTranslatedKeyMessage: the bound key as shown, a letter or digit key as itself. */
    public net.minecraft.network.chat.Component m_90863_() {
        return net.minecraft.network.chat.Component.m_237113_(key > 32 && key < 127 ? String.valueOf((char) key) : "key " + key);
    }

    /** The GLFW key code the mapping is bound to. */
    public int getKeyCode() {
        return key;
    }

    @Override
    public int compareTo(KeyMapping other) {
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }
}
