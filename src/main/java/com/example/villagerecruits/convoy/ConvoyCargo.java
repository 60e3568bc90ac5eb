package com.example.villagerecruits.convoy;

import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

/**
 * What a convoy carries: lines of a building-material family or an equipment stock key, each with a
 * unit count. Loading takes the units out of the sender's stock; delivering credits them to a
 * faction's stock.
 */
public final class ConvoyCargo {

    private ConvoyCargo() {}

    /** One line of a load: a material family or an equipment key, and its units. */
    public static final class Line {
        /** Set for a material line, else null. */
        public final ResourceFamily family;
        /** Set for an equipment line, else null. */
        public final String key;
        public int units;

        private Line(ResourceFamily family, String key, int units) {
            this.family = family;
            this.key = key;
            this.units = units;
        }

        public static Line material(ResourceFamily family, int units) {
            return new Line(family, null, units);
        }

        public static Line equipment(String key, int units) {
            return new Line(null, key, units);
        }

        public boolean isMaterial() {
            return family != null;
        }

        /** The line's good, as shown to players. */
        public String label() {
            if (isMaterial()) return family.name().toLowerCase(Locale.ROOT);
            int colon = key.indexOf(':');
            return (colon >= 0 ? key.substring(colon + 1) : key).replace('_', ' ');
        }
    }

    /**
     * Takes the line's units out of the owner's stock; the line is left holding what was actually
     * taken, which is returned.
     */
    public static int load(ServerLevel level, VillageFaction owner, Line line) {
        if (owner == null || line == null || line.units <= 0) return 0;
        int taken = line.isMaterial()
                ? VillageMaterialStock.take(level, owner, line.family, line.units)
                : VillageEquipmentStock.take(level, owner, line.key, line.units);
        line.units = Math.max(0, taken);
        return line.units;
    }

    /** Credits every line to the faction's stock. The list itself is left as it was. */
    public static void deliver(ServerLevel level, VillageFaction to, List<Line> cargo) {
        if (to == null || cargo == null) return;
        for (Line l : cargo) {
            if (l == null || l.units <= 0) continue;
            if (l.isMaterial()) VillageMaterialStock.add(level, to, l.family, l.units);
            else VillageEquipmentStock.add(level, to, l.key, l.units);
        }
    }

    public static int totalUnits(List<Line> cargo) {
        int n = 0;
        if (cargo != null) for (Line l : cargo) if (l != null && l.units > 0) n += l.units;
        return n;
    }

    /** "120 wood, 40 iron ingot", or "no goods" for an empty load. */
    public static String describe(List<Line> cargo) {
        StringBuilder sb = new StringBuilder();
        if (cargo != null) {
            for (Line l : cargo) {
                if (l == null || l.units <= 0) continue;
                if (sb.length() > 0) sb.append(", ");
                sb.append(l.units).append(' ').append(l.label());
            }
        }
        return sb.length() == 0 ? "no goods" : sb.toString();
    }

    public static ListTag save(List<Line> cargo) {
        ListTag list = new ListTag();
        if (cargo == null) return list;
        for (Line l : cargo) {
            if (l == null) continue;
            CompoundTag t = new CompoundTag();
            if (l.isMaterial()) t.m_128359_("Family", l.family.name());
            else t.m_128359_("Key", l.key);
            t.m_128405_("Units", l.units);
            list.add(t);
        }
        return list;
    }

    /** The lines of a saved list; a line naming no known family and no key is dropped. */
    public static List<Line> load(ListTag list) {
        List<Line> out = new ArrayList<>();
        if (list == null) return out;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            int units = t.m_128451_("Units");
            if (t.m_128441_("Family")) {
                ResourceFamily fam = ResourceFamily.parse(t.m_128461_("Family"));
                if (fam != null) out.add(Line.material(fam, units));
            } else if (!t.m_128461_("Key").isEmpty()) {
                out.add(Line.equipment(t.m_128461_("Key"), units));
            }
        }
        return out;
    }
}
