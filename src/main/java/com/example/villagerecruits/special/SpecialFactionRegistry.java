package com.example.villagerecruits.special;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Every known special faction type, by id, in registration order. */
public final class SpecialFactionRegistry {

    private static final List<SpecialFactionType> TYPES = new CopyOnWriteArrayList<>();
    private static final Map<String, SpecialFactionType> BY_ID = new ConcurrentHashMap<>();

    private SpecialFactionRegistry() {}

    /** Adds the type, replacing one with the same id. */
    public static void register(SpecialFactionType type) {
        SpecialFactionType old = BY_ID.put(type.id(), type);
        if (old != null) TYPES.remove(old);
        TYPES.add(type);
    }

    /** Drops the type with that id (its file was deleted). */
    public static void unregister(String id) {
        SpecialFactionType old = id == null ? null : BY_ID.remove(id);
        if (old != null) TYPES.remove(old);
    }

    public static List<SpecialFactionType> all() {
        return List.copyOf(TYPES);
    }

    public static SpecialFactionType byId(String id) {
        return id == null ? null : BY_ID.get(id);
    }
}
