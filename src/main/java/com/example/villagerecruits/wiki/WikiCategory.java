package com.example.villagerecruits.wiki;

import java.util.List;
import java.util.Locale;

/** The wiki's categories, in the order the screen lists them, and their labels. */
public final class WikiCategory {
    /** Known categories first, in this order; any other id follows alphabetically. */
    static final List<String> ORDER = List.of("basics", "addon", "mods", "changes");

    private WikiCategory() {}

    public static String label(String id) {
        if (id == null || id.isEmpty()) return "";
        return switch (id) {
            case "basics" -> "Basics";
            case "addon" -> "This Addon";
            case "mods" -> "Other Mods";
            case "changes" -> "Changes";
            default -> id.substring(0, 1).toUpperCase(Locale.ROOT) + id.substring(1).replace('_', ' ');
        };
    }
}
