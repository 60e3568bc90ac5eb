package com.example.villagerecruits.structures.meta;

/**
 * Per-structure metadata recorded in the verification editor: entrance facing,
 * real size, bury depth, role and whether the structure has been verified.
 * Plain fields, serialised as JSON by the in-game pack.
 */
public class StructureMeta {

    /** {@code registry:key} of the structure. */
    public String key;
    public boolean verified;
    /** Base entrance facing, degrees from south. */
    public int facing;
    /** Real size; 0 when not measured. */
    public int width, height, depth;
    /** 0 = buried foundation, 1 = ground level, -1 = not recorded. */
    public int yOffset = -1;
    public StructureType type = StructureType.UNKNOWN;
    public String subtype = "";
    /** Key of the structure this one is a captured variant of; empty when none. */
    public String variantOf = "";

    public StructureMeta(String key) {
        this.key = key;
    }

    public boolean hasRealSize() {
        return width > 0 && depth > 0;
    }

    public boolean hasYOffset() {
        return yOffset >= 0;
    }
}
