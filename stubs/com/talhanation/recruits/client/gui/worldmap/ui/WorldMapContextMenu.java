// Stand-in for the Recruits mod's com.talhanation.recruits.client.gui.worldmap.ui.WorldMapContextMenu: the world
// map's right-click menu, a list of entries (label, when it is enabled, what it does to the map screen, id) that
// can be chosen by id; written from its callers in this project (it draws nothing).
package com.talhanation.recruits.client.gui.worldmap.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.talhanation.recruits.client.gui.worldmap.WorldMapScreen;
import net.minecraft.network.chat.Component;

public class WorldMapContextMenu {
    public static class Entry {
        public final Component label;
        public final BooleanSupplier enabled;
        public final Consumer<WorldMapScreen> action;
        public final String id;

        Entry(Component label, BooleanSupplier enabled, Consumer<WorldMapScreen> action, String id) {
            this.label = label;
            this.enabled = enabled;
            this.action = action;
            this.id = id;
        }
    }

    private final WorldMapScreen screen;
    private final List<Entry> entries = new ArrayList<>();

    public WorldMapContextMenu(WorldMapScreen screen) {
        this.screen = screen;
    }

    public void addEntry(Component label, BooleanSupplier enabled, Consumer<WorldMapScreen> action, String id) {
        entries.removeIf(e -> e.id.equals(id));
        entries.add(new Entry(label, enabled, action, id));
    }

    public List<Entry> getEntries() { return entries; }

    /** Runs the entry with this id when it is enabled; returns whether it ran. */
    public boolean select(String id) {
        for (Entry e : entries) {
            if (e.id.equals(id) && e.enabled.getAsBoolean()) {
                e.action.accept(screen);
                return true;
            }
        }
        return false;
    }
}
