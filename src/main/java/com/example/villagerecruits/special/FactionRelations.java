/*
 * Each faction's special type is looked up through SpecialFactionManager, and that type's bias and
 * stance are read against the other side's type id. Factions with no special type count as
 * FactionDefinition.NORMAL. bias averages the two sides' leanings. applyInitialRelations goes over
 * the other factions, prefers the new faction's stance and falls back to the other faction's
 * stance toward it, then writes the result both ways through VRDiplomacy.
 */
package com.example.villagerecruits.special;

import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.special.datapack.FactionDefinition;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import net.minecraft.server.level.ServerLevel;

/**
 * Relations between faction types: the stance a new special faction opens with toward every
 * other faction, and the bias AI diplomacy reads for a pair.
 */
public final class FactionRelations {

    private FactionRelations() {}

    /**
     * A plain faction, or one whose type id is not registered, resolves to
     * FactionDefinition.NORMAL, so special types can hold a bias or stance toward ordinary
     * villages.
     */
    private static String typeIdOf(String factionId) {
        SpecialFactionType t = SpecialFactionManager.typeOf(VillageFactionManager.getFaction(factionId));
        return t == null ? FactionDefinition.NORMAL : t.id();
    }

    /** Signed pair bias in [-1, 1]: the mean of each side's bias toward the other. */
    public static double bias(String a, String b) {
        SpecialFactionType ta = SpecialFactionManager.typeOf(VillageFactionManager.getFaction(a));
        SpecialFactionType tb = SpecialFactionManager.typeOf(VillageFactionManager.getFaction(b));
        // A side without a special type adds 0, so a type with bias 0.8 toward a plain faction
        // gives a pair bias of 0.4.
        double ab = ta == null ? 0.0 : ta.biasToward(typeIdOf(b));
        double ba = tb == null ? 0.0 : tb.biasToward(typeIdOf(a));
        return (ab + ba) / 2.0;
    }

    /** Sets the new faction's opening stance toward every other faction, both ways. */
    public static void applyInitialRelations(ServerLevel level, String id) {
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        // Without a loaded diplomacy manager or a faction id nothing is set.
        if (diplo == null || id == null) return;
        SpecialFactionType mine = SpecialFactionManager.typeOf(VillageFactionManager.getFaction(id));
        for (VillageFaction other : VillageFactionManager.getAllFactions()) {
            // The new faction itself and entries without an id are skipped.
            if (other == null || other.id == null || other.id.equals(id)) continue;
            FactionStance stance = mine == null ? FactionStance.UNSET : mine.stanceToward(typeIdOf(other.id));
            // The other faction's type decides only when the new faction's type has no stance
            // toward it; UNSET on both sides leaves the pair's diplomacy as it was.
            if (stance == FactionStance.UNSET) {
                SpecialFactionType theirs = SpecialFactionManager.typeOf(other);
                if (theirs != null) stance = theirs.stanceToward(typeIdOf(id));
            }
            RecruitsDiplomacyManager.DiplomacyStatus status = switch (stance) {
                case ENEMY -> RecruitsDiplomacyManager.DiplomacyStatus.ENEMY;
                case ALLY -> RecruitsDiplomacyManager.DiplomacyStatus.ALLY;
                case NEUTRAL -> RecruitsDiplomacyManager.DiplomacyStatus.NEUTRAL;
                case UNSET -> null;
            };
            // Setting the status symmetrically gives both factions the same view of each other.
            if (status != null) VRDiplomacy.setSymmetric(diplo, id, other.id, status, level);
        }
    }
}
