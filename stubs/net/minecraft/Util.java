// Stand-in for Minecraft 1.20.1's net.minecraft.Util: general helpers.
package net.minecraft;

public class Util {
    public static OS m_137581_() { return OS.UNKNOWN; }

    /** The operating system; opening links does nothing here (no desktop). */
    public enum OS {
        UNKNOWN;

        public void m_137646_(String url) {}
    }
}
