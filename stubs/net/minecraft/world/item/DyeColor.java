// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.DyeColor: the sixteen dye colours with their ids and names.
package net.minecraft.world.item;

import java.util.Locale;

public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    /** getId */
    public int m_41060_() { return ordinal(); }

    /** getName */
    public String m_41065_() { return name().toLowerCase(Locale.ROOT); }

    /** byId: the colour with that id, white when out of range. */
    public static DyeColor m_41053_(int id) {
        return id >= 0 && id < values().length ? values()[id] : WHITE;
    }

    /** byName: the colour with that name, or the fallback. */
    public static DyeColor m_41057_(String name, DyeColor fallback) {
        for (DyeColor c : values()) if (c.m_41065_().equals(name)) return c;
        return fallback;
    }
}
