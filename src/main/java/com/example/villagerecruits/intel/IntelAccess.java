package com.example.villagerecruits.intel;

import com.example.villagerecruits.assessment.FactionAssessment;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The questions the war planners ask of intelligence: may a faction attack a village it has (not)
 * scouted, and what does it believe stands there. With intelligence switched off every village is
 * known and beliefs are the live figures.
 */
public final class IntelAccess
{
    private IntelAccess() {}

    private static boolean enabled()
    {
        try { return VRConfig.COMMON.INTEL_ENABLED.get(); } catch (Throwable notLoaded) { return false; }
    }

    /**
     * True when the attacker has scouted that village. A village it does not know becomes
     * SUSPECTED, so the intelligence pass sends scouts there.
     */
    public static boolean mayAttack(ServerLevel level, VillageFaction attacker, String targetFactionId, BlockPos defenderCenter)
    {
        if (!enabled()) return true;
        if (attacker == null || attacker.id == null || defenderCenter == null) return false;
        long key = VillageFaction.centerKey(defenderCenter);
        IntelRecord record = IntelData.get(attacker.id, key);
        if (record != null && record.isKnown()) return true;
        if (record == null && targetFactionId != null)
        {
            IntelData.suspect(level, attacker.id, targetFactionId, key, defenderCenter);
        }
        return false;
    }

    /** True while the observer's scouts are out to that village. */
    public static boolean isScouting(String observerFactionId, long targetCenterKey)
    {
        return IntelData.stateOf(observerFactionId, targetCenterKey) == IntelState.SCOUTING;
    }

    /** The defender's strength near that centre as the observer's scouts reported it, else the live figure. */
    public static double believedStrength(String observerFactionId, BlockPos center, FactionAssessment defender, double radius)
    {
        double live = defender == null ? 0.0 : defender.localStrengthNear(center, radius);
        if (!enabled() || center == null) return live;
        IntelRecord r = IntelData.get(observerFactionId, VillageFaction.centerKey(center));
        if (r != null && r.isKnown() && r.strengthEstimate >= 0.0) return r.strengthEstimate;
        return live;
    }

    /** The garrison at that centre as the observer's scouts counted it, else the live count. */
    public static int believedGarrison(String observerFactionId, BlockPos center, int liveDefenders)
    {
        if (!enabled() || center == null) return liveDefenders;
        IntelRecord r = IntelData.get(observerFactionId, VillageFaction.centerKey(center));
        if (r != null && r.isKnown() && r.garrisonEstimate >= 0) return r.garrisonEstimate;
        return liveDefenders;
    }
}
