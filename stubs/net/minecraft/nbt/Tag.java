// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.Tag: a value of the named binary tag tree with its type id.
package net.minecraft.nbt;

public interface Tag {
    // type ids: 1 byte, 3 int, 4 long, 5 float, 6 double, 8 string, 9 list, 10 compound, 11 int[], 12 long[], 99 any number

    byte getId();

    Tag m_6426_();

    default String getAsString() { return toString(); }
}
