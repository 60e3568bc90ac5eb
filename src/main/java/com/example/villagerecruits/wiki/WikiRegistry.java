package com.example.villagerecruits.wiki;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The wiki's entries by id. The server fills it from {@link WikiBuiltins}; the
 * client holds what the server last sent.
 */
public final class WikiRegistry {
    private static final Map<String, WikiEntry> ENTRIES = new LinkedHashMap<>();

    private WikiRegistry() {}

    /** Adds the entry, replacing one with the same id. */
    public static synchronized void put(WikiEntry entry) {
        if (entry == null) return;
        ENTRIES.put(entry.id, entry);
    }

    public static synchronized void clear() {
        ENTRIES.clear();
    }

    public static synchronized WikiEntry get(String id) {
        return id == null ? null : ENTRIES.get(id);
    }

    public static synchronized List<WikiEntry> all() {
        return new ArrayList<>(ENTRIES.values());
    }

    /** The categories that hold at least one entry: the known ones in their order, then the rest by name. */
    public static synchronized List<String> categories() {
        List<String> out = new ArrayList<>();
        for (WikiEntry e : ENTRIES.values()) if (!out.contains(e.category)) out.add(e.category);
        out.sort(Comparator.comparingInt((String c) -> {
            int i = WikiCategory.ORDER.indexOf(c);
            return i < 0 ? Integer.MAX_VALUE : i;
        }).thenComparing(Comparator.naturalOrder()));
        return out;
    }

    /** The category's entries, by their order then title. */
    public static synchronized List<WikiEntry> inCategory(String category) {
        List<WikiEntry> out = new ArrayList<>();
        for (WikiEntry e : ENTRIES.values()) if (e.category.equals(category)) out.add(e);
        out.sort(Comparator.comparingInt((WikiEntry e) -> e.order).thenComparing(e -> e.title));
        return out;
    }
}
