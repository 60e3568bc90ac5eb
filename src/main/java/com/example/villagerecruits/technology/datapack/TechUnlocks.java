package com.example.villagerecruits.technology.datapack;

import com.example.villagerecruits.technology.Technology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Index from item id to the technologies whose unlock lists name it, built from the
 * installed catalogue on first use and dropped with {@link #clear} when the catalogue changes.
 */
public final class TechUnlocks {

    private static volatile Map<String, List<Technology>> index;

    private TechUnlocks() {}

    /** The technologies that unlock this item id at some level; empty when none. */
    public static List<Technology> unlocking(String itemId) {
        Map<String, List<Technology>> map = index;
        if (map == null) {
            map = new HashMap<>();
            for (Technology t : Technology.values()) {
                for (String id : t.allUnlocks()) map.computeIfAbsent(id, k -> new ArrayList<>()).add(t);
            }
            index = map;
        }
        return map.getOrDefault(itemId, List.of());
    }

    public static void clear() {
        index = null;
    }
}
