// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ListTag: an ordered list of tags that keeps what is put.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = 0;

    public ListTag() {}

    @Override
    public byte getId() { return 9; }

    @Override
    public ListTag m_6426_() {
        ListTag l = new ListTag();
        for (Tag t : list) l.list.add(t.m_6426_());
        l.type = type;
        return l;
    }

    /** The type id of the elements (0 while empty). */
    public int elementType() { return type; }

    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getInt: the number at i, or 0. */
    public int m_128763_(int i) {
        // Any stored number counts here; the game's getInt reads only int elements.
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag.Value v && v.value instanceof Number n ? n.intValue() : 0;
    }

    /** getDouble: the number at i, or 0. */
    public double m_128772_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag.Value v && v.value instanceof Number n ? n.doubleValue() : 0;
    }

    public String m_128778_(int i) {
        if (i < 0 || i >= list.size()) return "";
        Tag t = list.get(i);
        return t instanceof StringTag ? t.getAsString() : t.toString();
    }

    @Override
    public Tag get(int i) { return list.get(i); }

    @Override
    public int size() { return list.size(); }

    @Override
    public Tag set(int i, Tag t) { return list.set(i, t); }

    @Override
    public void add(int i, Tag t) {
        // Any type is accepted, and only the first sets the element type; the game's ListTag
        // throws on a mismatch.
        if (type == 0) type = t.getId();
        list.add(i, t);
    }

    @Override
    public Tag remove(int i) { return list.remove(i); }

    @Override
    public String toString() { return list.toString(); }
}
