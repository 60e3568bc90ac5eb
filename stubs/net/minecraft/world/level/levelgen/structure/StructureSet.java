// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.StructureSet: a set of structures sharing a placement.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public class StructureSet {
    private final List<StructureSelectionEntry> structures;
    private final StructurePlacement placement;

    public StructureSet(List<StructureSelectionEntry> structures, StructurePlacement placement) {
        this.structures = List.copyOf(structures);
        this.placement = placement;
    }

    /** structures: the entries of the set. */
    public List<StructureSelectionEntry> f_210003_() { return structures; }

    /** placement: how the set's starts are spread. */
    public StructurePlacement f_210004_() { return placement; }

    /** One structure of a set. */
    public static class StructureSelectionEntry {
        private final Holder<Structure> structure;

        public StructureSelectionEntry(Holder<Structure> structure) {
            this.structure = structure;
        }

        /** structure */
        public Holder<Structure> f_210026_() { return structure; }
    }
}
