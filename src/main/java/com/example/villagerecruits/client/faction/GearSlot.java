package com.example.villagerecruits.client.faction;

import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The gear lists of a {@link FactionDraft}: the two weapon kinds and the four armour pieces. */
@OnlyIn(Dist.CLIENT)
public enum GearSlot {
    MELEE("Melee"),
    RANGED("Ranged"),
    HEAD("Head"),
    CHEST("Chest"),
    LEGS("Legs"),
    FEET("Feet");

    public final String label;

    GearSlot(String label) {
        this.label = label;
    }

    /** The draft's list for this slot (mutable). */
    public List<FactionDraft.GearDraft> listIn(FactionDraft draft) {
        return switch (this) {
            case MELEE -> draft.melee;
            case RANGED -> draft.ranged;
            case HEAD -> draft.head;
            case CHEST -> draft.chest;
            case LEGS -> draft.legs;
            case FEET -> draft.feet;
        };
    }
}
