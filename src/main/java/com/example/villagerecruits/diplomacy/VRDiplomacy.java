/*
 * Writes faction relations through the recruits diplomacy manager while counting nesting depth, so
 * isInternalWrite can report that a change is coming from here. setSymmetric writes both
 * directions and, only at the outermost level, passes the old and new relation of a to b to
 * AllianceBloc. setOneWay writes one direction with no follow-up.
 */
package com.example.villagerecruits.diplomacy;

import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import net.minecraft.server.level.ServerLevel;

public final class VRDiplomacy {
    private VRDiplomacy(){}

    // Nesting depth of relation writes made through this class.
    private static int depth = 0;

    public static boolean isInternalWrite() { return depth > 0; }

    public static void setSymmetric(RecruitsDiplomacyManager diplo,
                                    String a,
                                    String b,
                                    RecruitsDiplomacyManager.DiplomacyStatus status,
                                    ServerLevel level) {
        // Any null argument makes the call do nothing.
        if (diplo == null || a == null || b == null || status == null || level == null) return;
        // Read before writing so AllianceBloc can compare the old relation with the new one.
        var before = diplo.getRelation(a, b);
        begin();
        try {
            diplo.setRelation(a, b, status, level);
            diplo.setRelation(b, a, status, level);
        } finally { end(); }
        // A call nested inside another begin/end pair skips the follow-up and leaves it to the
        // outer writer.
        if (depth == 0) AllianceBloc.afterRelationChanged(diplo, a, b, before, diplo.getRelation(a, b), level);
    }

    public static void setOneWay(RecruitsDiplomacyManager diplo,
                                 String a,
                                 String b,
                                 RecruitsDiplomacyManager.DiplomacyStatus status,
                                 ServerLevel level) {
        if (diplo == null || a == null || b == null || status == null || level == null) return;
        begin();
        try { diplo.setRelation(a, b, status, level); } finally { end(); }
    }

    public static void begin() { depth++; }
    /**
     * An unmatched end is ignored, so depth never drops below zero.
     */
    public static void end() { if (depth > 0) depth--; }
    public static void reset() {
        depth = 0;
        AllianceBloc.reset();
    }
}
