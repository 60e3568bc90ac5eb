// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.StringTag: a string tag.
package net.minecraft.nbt;

public class StringTag implements Tag {
    private final String data;

    private StringTag(String data) {
        this.data = data;
    }

    public static StringTag m_129297_(String data) { return new StringTag(data); }

    @Override
    public byte getId() { return 8; }

    @Override
    public StringTag m_6426_() { return this; }

    @Override
    public String getAsString() { return data; }

    @Override
    public boolean equals(Object o) { return o instanceof StringTag s && s.data.equals(data); }

    @Override
    public int hashCode() { return data.hashCode(); }

    /**
     * Always double-quotes and escapes only quotes, unlike Minecraft, which also escapes
     * backslashes.
     */
    @Override
    public String toString() { return "\"" + data.replace("\"", "\\\"") + "\""; }
}
