// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.IntTag: an int tag, here the compound's number value of type 3.
package net.minecraft.nbt;

public final class IntTag {
    private IntTag() {}

    /** valueOf */
    public static Tag m_128679_(int value) { return new CompoundTag.Value(3, value); }
}
