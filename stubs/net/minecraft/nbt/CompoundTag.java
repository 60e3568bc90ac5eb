// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.CompoundTag: a string-keyed map of tags that keeps what is put.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keeps insertion order, which then orders the key set, printing and NbtIo output; the game's
     * compound uses a HashMap with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {}

    @Override
    public byte getId() { return 10; }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag c = new CompoundTag();
        for (Map.Entry<String, Tag> e : tags.entrySet()) c.tags.put(e.getKey(), e.getValue().m_6426_());
        return c;
    }

    public Set<String> m_128431_() { return tags.keySet(); }

    public Tag m_128365_(String key, Tag value) { return tags.put(key, value); }
    public Tag m_128423_(String key) { return tags.get(key); }

    public boolean m_128441_(String key) { return tags.containsKey(key); }

    /** Whether the key holds a tag of that type id (99: any number). */
    public boolean m_128425_(String key, int type) {
        Tag t = tags.get(key);
        if (t == null) return false;
        int id = t.getId();
        if (id == type) return true;
        return type == 99 && t instanceof Value v && v.value instanceof Number;
    }

    public boolean m_128456_() { return tags.isEmpty(); }

    public Tag m_128473_(String key) { return tags.remove(key); }

    /** Copies every entry of the other tag into this one (compounds merged deeply). */
    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag v = e.getValue();
            if (v instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) {
                mine.m_128391_(c);
            } else {
                tags.put(e.getKey(), v.m_6426_());
            }
        }
        return this;
    }

    public void m_128344_(String key, byte v) { tags.put(key, new Value(1, v)); }
    public void m_128405_(String key, int v) { tags.put(key, new Value(3, v)); }
    public void m_128356_(String key, long v) { tags.put(key, new Value(4, v)); }
    public void m_128350_(String key, float v) { tags.put(key, new Value(5, v)); }
    public void m_128347_(String key, double v) { tags.put(key, new Value(6, v)); }
    public void m_128379_(String key, boolean v) { m_128344_(key, (byte) (v ? 1 : 0)); }
    public void m_128359_(String key, String v) { tags.put(key, StringTag.m_129297_(v)); }
    /**
     * The array is cloned, so later changes to the caller's array do not reach the tag; the game's
     * IntArrayTag keeps the array it is given.
     */
    public void m_128385_(String key, int[] v) { tags.put(key, new Value(11, v.clone())); }
    public void m_128388_(String key, long[] v) { tags.put(key, new Value(12, v.clone())); }

    public void m_128362_(String key, UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        m_128385_(key, new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }

    public boolean m_128403_(String key) {
        return tags.get(key) instanceof Value v && v.value instanceof int[] a && a.length == 4;
    }

    public UUID m_128342_(String key) {
        if (!(tags.get(key) instanceof Value v && v.value instanceof int[] a && a.length == 4)) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type int array, but found " + tags.get(key));
        }
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    private Number number(String key) {
        return tags.get(key) instanceof Value v && v.value instanceof Number n ? n : 0;
    }

    public byte m_128445_(String key) { return number(key).byteValue(); }
    public int m_128451_(String key) { return number(key).intValue(); }
    public long m_128454_(String key) { return number(key).longValue(); }
    public float m_128457_(String key) { return number(key).floatValue(); }
    public double m_128459_(String key) { return number(key).doubleValue(); }
    public boolean m_128471_(String key) { return m_128445_(key) != 0; }

    public boolean getBoolean(String key) { return m_128471_(key); }

    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.getAsString() : "";
    }

    public int[] m_128465_(String key) {
        return tags.get(key) instanceof Value v && v.value instanceof int[] a ? a : new int[0];
    }

    public long[] m_128467_(String key) {
        return tags.get(key) instanceof Value v && v.value instanceof long[] a ? a : new long[0];
    }

    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The list under the key if its elements are of that type id (or it is empty), else a new empty list. */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.elementType() == type)) return l;
        return new ListTag();
    }

    /** A number, or an int/long array: the values a compound holds besides strings, lists and compounds. */
    static final class Value implements Tag {
        final int type;
        final Object value;

        Value(int type, Object value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public byte getId() { return (byte) type; }

        @Override
        public Tag m_6426_() {
            if (value instanceof int[] a) return new Value(type, a.clone());
            if (value instanceof long[] a) return new Value(type, a.clone());
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Value v) || v.type != type) return false;
            if (value instanceof int[] a) return java.util.Arrays.equals(a, (int[]) v.value);
            if (value instanceof long[] a) return java.util.Arrays.equals(a, (long[]) v.value);
            return value.equals(v.value);
        }

        @Override
        public int hashCode() {
            if (value instanceof int[] a) return java.util.Arrays.hashCode(a);
            if (value instanceof long[] a) return java.util.Arrays.hashCode(a);
            return value.hashCode();
        }

        @Override
        public String toString() {
            if (value instanceof int[] a) return java.util.Arrays.toString(a);
            if (value instanceof long[] a) return java.util.Arrays.toString(a);
            return String.valueOf(value);
        }
    }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    /**
     * Values carry no SNBT type suffix here, so a byte 1 prints as 1; the game prints it as 1b.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
