// Stand-in for Minecraft 1.20.1's net.minecraft.core.NonNullList: a list of fixed size filled with a default value.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    private final E defaultValue;

    protected NonNullList(List<E> list, E defaultValue) {
        this.list = list;
        this.defaultValue = defaultValue;
    }

    public static <E> NonNullList<E> m_122780_(int size, E defaultValue) {
        // Backed by a growable ArrayList that takes nulls, so add, remove and null elements all
        // work here; the game's fixed-size list rejects them.
        return new NonNullList<>(new ArrayList<>(Collections.nCopies(size, defaultValue)), defaultValue);
    }

    @Override
    public E get(int i) { return list.get(i); }

    @Override
    public E set(int i, E e) { return list.set(i, e); }

    @Override
    public void add(int i, E e) { list.add(i, e); }

    @Override
    public E remove(int i) { return list.remove(i); }

    @Override
    public int size() { return list.size(); }

    @Override
    public void clear() {
        if (defaultValue == null) {
            list.clear();
        } else {
            for (int i = 0; i < list.size(); i++) list.set(i, defaultValue);
        }
    }
}
