package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.assessment.FactionAssessment;
import com.example.villagerecruits.assessment.FactionAssessmentManager;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

/**
 * Automatic barter between nearby AI (village_) factions that are not at war: a village LOW on a
 * resource and one with a SURPLUS of it swap - each side gives one resource the other lacks, and
 * only the excess above its own surplus line, so nobody trades itself down to being low.
 * Material families are judged against the faction's family cap, equipment counters against
 * absolute counts. A pair trades at most once per {@code trade.cooldownTicks}.
 */
public final class VillageAutoTrade {

    /** Sorted "a|b" → game time of the pair's last trade. */
    private static final Map<String, Long> LAST_TRADE = new HashMap<>();

    private VillageAutoTrade() {}

    /** One side's best import from the other: the resource and how many units. */
    private record Flow(ResourceFamily family, String equipment, int units) {
        String name() { return family != null ? family.name().toLowerCase() : equipment; }
    }

    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.TRADE_ENABLED.get()) return;
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        long now = level.m_46467_();
        for (FactionAssessment a : FactionAssessmentManager.getAll()) {
            if (a == null || !VillageFactionManager.isAiVillageFaction(a.factionID)) continue;
            for (String bID : a.nearbyFactions) {
                if (a.factionID.compareTo(bID) >= 0 || !VillageFactionManager.isAiVillageFaction(bID)) continue;
                if (diplo != null && (diplo.getRelation(a.factionID, bID) == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY
                        || diplo.getRelation(bID, a.factionID) == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY)) continue;
                String key = a.factionID + "|" + bID;
                Long last = LAST_TRADE.get(key);
                if (last != null && now - last < VRConfig.COMMON.TRADE_COOLDOWN_TICKS.get()) continue;
                VillageFaction fa = VillageFactionManager.getFaction(a.factionID);
                VillageFaction fb = VillageFactionManager.getFaction(bID);
                if (fa == null || fb == null) continue;
                Flow toA = bestImport(level, fa, fb);
                Flow toB = bestImport(level, fb, fa);
                if (toA == null || toB == null) continue;          // barter: both sides must gain
                int gotA = move(level, fb, fa, toA);
                int gotB = move(level, fa, fb, toB);
                LAST_TRADE.put(key, now);
                VillageAnnouncer.announceTrade(level, a.factionID, bID, toB.name(), gotB, toA.name(), gotA);
            }
        }
    }

    /** What {@code buyer} is low on and {@code seller} has spare, the largest such amount; or null. */
    private static Flow bestImport(ServerLevel level, VillageFaction buyer, VillageFaction seller) {
        Flow best = null;
        int capBuyer = VillageMaterialStock.capFor(level, buyer);
        int capSeller = VillageMaterialStock.capFor(level, seller);
        double low = VRConfig.COMMON.TRADE_LOW_FRACTION.get();
        double surplus = VRConfig.COMMON.TRADE_SURPLUS_FRACTION.get();
        for (ResourceFamily f : ResourceFamily.values()) {
            if (VillageMaterialStock.get(buyer, f) >= low * capBuyer) continue;
            int spare = Math.min(VillageMaterialStock.spendable(seller, f),
                    VillageMaterialStock.get(seller, f) - (int) Math.ceil(surplus * capSeller));
            int room = capBuyer - VillageMaterialStock.get(buyer, f);
            int units = Math.min(VRConfig.COMMON.TRADE_MAX_UNITS_PER_TRADE.get(), Math.min(spare, room));
            if (units > 0 && (best == null || units > best.units())) best = new Flow(f, null, units);
        }
        int eqLow = VRConfig.COMMON.TRADE_EQUIPMENT_LOW_THRESHOLD.get();
        int eqSurplus = VRConfig.COMMON.TRADE_EQUIPMENT_SURPLUS_THRESHOLD.get();
        Set<String> keys = new LinkedHashSet<>(seller.oreCounts.keySet());
        for (String k : keys) {
            if (VillageEquipmentStock.get(buyer, k) >= eqLow) continue;
            int spare = Math.min(VillageEquipmentStock.spendable(seller, k),
                    VillageEquipmentStock.get(seller, k) - eqSurplus);
            int units = Math.min(VRConfig.COMMON.TRADE_EQUIPMENT_MAX_UNITS_PER_TRADE.get(), spare);
            if (units > 0 && (best == null || units > best.units())) best = new Flow(null, k, units);
        }
        return best;
    }

    private static int move(ServerLevel level, VillageFaction from, VillageFaction to, Flow flow) {
        if (flow.family() != null) {
            int taken = VillageMaterialStock.take(level, from, flow.family(), flow.units());
            VillageMaterialStock.add(level, to, flow.family(), taken);
            return taken;
        }
        int taken = VillageEquipmentStock.take(level, from, flow.equipment(), flow.units());
        VillageEquipmentStock.add(level, to, flow.equipment(), taken);
        return taken;
    }
}
