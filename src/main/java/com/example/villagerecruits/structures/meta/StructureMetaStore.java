package com.example.villagerecruits.structures.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The {@link StructureMeta} records by key. */
public final class StructureMetaStore {

    private StructureMetaStore() {}

    private static final Map<String, StructureMeta> BY_KEY = new LinkedHashMap<>();

    public static synchronized StructureMeta get(String key) {
        return key == null ? null : BY_KEY.get(key);
    }

    /** The record only when it is verified; null otherwise. */
    public static synchronized StructureMeta getVerified(String key) {
        StructureMeta m = get(key);
        return m != null && m.verified ? m : null;
    }

    public static boolean isVerified(String key) {
        return getVerified(key) != null;
    }

    public static synchronized void put(StructureMeta meta) {
        if (meta == null || meta.key == null) return;
        BY_KEY.put(meta.key, meta);
    }

    public static synchronized Collection<StructureMeta> all() {
        return new ArrayList<>(BY_KEY.values());
    }
}
