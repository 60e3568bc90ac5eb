// Stand-in for Minecraft 1.20.1's net.minecraft.world.Clearable: something whose contents can be cleared.
package net.minecraft.world;

public interface Clearable {
    /** clearContent */
    void m_6211_();

    /** tryClear: clears the object if it is clearable. */
    static void m_18908_(Object o) {
        if (o instanceof Clearable c) c.m_6211_();
    }
}
