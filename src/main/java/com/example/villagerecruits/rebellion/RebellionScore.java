package com.example.villagerecruits.rebellion;

import com.example.villagerecruits.assessment.FactionAssessment;
import com.example.villagerecruits.assessment.FactionAssessmentManager;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.VillageEconomySpend;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Computes the {@code R} rebellion score in {@code [0,1]}.
 *
 * <pre>
 * R = w1*poverty + w2*war + w3*frontier
 * </pre>
 *
 * <ul>
 *   <li><b>poverty</b> - the parent's treasury against its reserve floor,
 *       blended with the garrison's equipment and food when members are
 *       loaded, or with the village food stock alone when none are.</li>
 *   <li><b>war</b> - how badly the parent is doing, {@code
 *       clamp01(threat / ownStrength + 0.1 * enemyCount)}.</li>
 *   <li><b>frontier</b> - hostile strength near the village vs the parent's
 *       own strength there.</li>
 * </ul>
 *
 * <p>The war/frontier terms read the <b>parent's</b> overall
 * {@link FactionAssessment}.
 */
public final class RebellionScore {

    /** Food stock units needed per garrison soldier. */
    private static final int OFFLINE_FOOD_PER_SOLDIER = 4;

    private RebellionScore() {}

    /** One evaluated {@code R} with the contributing terms kept for telemetry. */
    public static final class Result {
        /** Sub-scores, each in [0,1]. */
        public double poverty;
        public double war;
        public double frontier;
        /** Final clamped blend {@code w1*poverty + w2*war + w3*frontier}. */
        public double total;

        /** Live (loaded) recruits the group currently resolves to. 0 means
         *  poverty falls back to a stock check instead of reading per-member
         *  equipment/food. */
        public int loadedMembers = 0;
        /** Parent {@code economyPoints} and the reserve floor it is
         *  measured against. */
        public int treasury = 0;
        public int reserve = 0;

        /** Poverty split for telemetry; the three weights live in
         *  {@link VRConfig} ({@code REBELLION_POVERTY_W_*}). {@code moneyPoor}
         *  and {@code foodPoor} are always set; {@code equipPoor} only exists
         *  when members are loaded ({@link #loadedMembers} > 0), otherwise it
         *  stays at -1 and the poverty score is money + a stock-based food
         *  term instead. */
        public double moneyPoor = 0.0;
        public double equipPoor = -1.0;
        public double foodPoor = -1.0;

        /** Average armor points / 0..100 fed-level across loaded members, or -1
         *  when offline. */
        public double avgArmor = -1.0;
        public double avgFood = -1.0;
        /** Stocked food units vs the soldier-based need. */
        public int foodStock = 0;
        public int foodNeed = 0;

        /** Hostile factions read by the parent assessment. */
        public int enemies = 0;
        public double threat = 0.0;
        public double ownStrength = 0.0;
        /** Hostile strength measured near the village vs own strength there. */
        public double enemyLocal = 0.0;
        public double ownLocal = 0.0;
        public double localRadius = 0.0;

        Result(double poverty, double war, double frontier, double total) {
            this.poverty = poverty;
            this.war = war;
            this.frontier = frontier;
            this.total = total;
        }

        /** True when no member was loaded and poverty fell back to a stock
         *  check (no per-member equipment/food read). */
        public boolean isOffline() {
            return loadedMembers == 0;
        }

        /** {@code "P=0.82 W=0.45 F=0.70 => 0.71"} - compact, for logs. */
        @Override
        public String toString() {
            return String.format("P=%.2f W=%.2f F=%.2f => %.2f",
                    poverty, war, frontier, total);
        }

        /**
         * Each term's weighted share of {@link #total}. The three are added,
         * so {@code povertyContribution()+warContribution()+frontierContribution()}
         * is the pre-clamp blend.
         */
        public double povertyContribution() {
            return VRConfig.COMMON.REBELLION_WEIGHT_POVERTY.get() * poverty;
        }

        public double warContribution() {
            return VRConfig.COMMON.REBELLION_WEIGHT_WAR.get() * war;
        }

        public double frontierContribution() {
            return VRConfig.COMMON.REBELLION_WEIGHT_FRONTIER.get() * frontier;
        }

        /** Short human label for the dominant driver. */
        public String reason() {
            double p = povertyContribution();
            double w = warContribution();
            double f = frontierContribution();
            if (p >= w && p >= f && p > 0.0) {
                return (foodPoor >= 0.999)
                        ? "an empty granary - the troops are not being fed"
                        : "poverty and poor supplies";
            }
            if (w >= p && w >= f && w > 0.0) {
                return "the faction losing its wars";
            }
            if (f > 0.0) {
                return "an exposed, undefended frontier";
            }
            return "widespread discontent";
        }
    }

    private static double clamp01(double v) {
        return v < 0.0 ? 0.0 : (v > 1.0 ? 1.0 : v);
    }

    /**
     * Evaluates {@code R} for a garrison site.
     *
     * @param level           the server level
     * @param parent          the parent faction of the garrison
     * @param center          the site's village center
     * @param garrison        the garrison group (may be {@code null})
     * @param parentAssessment the parent's assessment
     *                        (may be {@code null} - poverty still scores, war
     *                        and frontier contribute 0)
     */
    public static Result compute(ServerLevel level, VillageFaction parent, BlockPos center,
                                 VillageNPCGroupManager.NPCGroup garrison,
                                 FactionAssessment parentAssessment) {
        Result r = new Result(0, 0, 0, 0);

        r.poverty = povertyScore(level, parent, garrison, r);
        r.war = warScore(parentAssessment, r);
        r.frontier = frontierScore(parentAssessment, center, r);

        double wP = VRConfig.COMMON.REBELLION_WEIGHT_POVERTY.get();
        double wW = VRConfig.COMMON.REBELLION_WEIGHT_WAR.get();
        double wF = VRConfig.COMMON.REBELLION_WEIGHT_FRONTIER.get();
        r.total = clamp01(wP * r.poverty + wW * r.war + wF * r.frontier);
        return r;
    }

    /**
     * Scores poverty for the garrison site.
     *
     * <p>The treasury signal ({@code economyPoints} vs the reserve floor) is
     * always read. When members are loaded it is blended with their average
     * armor and food level (the food term also accounts for the village food
     * stock); otherwise {@link #offlinePovertyScore} blends it with the food
     * stock alone.
     */
    private static double povertyScore(ServerLevel level, VillageFaction parent,
                                       VillageNPCGroupManager.NPCGroup garrison,
                                       Result d) {
        int reserve = VillageEconomySpend.reserveFloor(parent);
        double moneyPoor = 1.0 - clamp01(parent.economyPoints / (double) Math.max(1, reserve));
        d.treasury = parent.economyPoints;
        d.reserve = reserve;
        d.moneyPoor = moneyPoor;

        // Per-member armor and food level of the loaded garrison.
        double armorSum = 0.0;
        double foodSum = 0.0;
        int loaded = 0;
        if (garrison != null) {
            for (UUID id : garrison.members) {
                Entity e = level.m_8791_(id);
                if (e instanceof AbstractRecruitEntity r && !r.m_21224_()) {
                    loaded++;
                    armorSum += r.m_21230_();
                    // Food level is the lower of hunger and morale.
                    float hunger = r.getHunger();
                    float morale = r.getMorale();
                    foodSum += Math.min(hunger, morale);
                }
            }
        }
        d.loadedMembers = loaded;

        double wMoney = VRConfig.COMMON.REBELLION_POVERTY_W_MONEY.get();
        double wEquip = VRConfig.COMMON.REBELLION_POVERTY_W_EQUIP.get();
        double wFood = VRConfig.COMMON.REBELLION_POVERTY_W_FOOD.get();

        if (loaded == 0) {
            // Nothing loaded to read: blend money with the food stock.
            return offlinePovertyScore(parent, garrison, moneyPoor, wMoney, wFood, d);
        }

        double avgArmor = armorSum / loaded;                 // 0..20 (full armor)
        double avgFood = foodSum / loaded;                   // 0..100 (100 = fully fed)
        double equipPoor = 1.0 - clamp01(avgArmor / 20.0);
        double foodPoor = 1.0 - clamp01(avgFood / 100.0);
        // The food term is the worse of the members' food level and the
        // village food stock coverage.
        int soldiers = (garrison != null ? garrison.members.size() : loaded);
        int need = Math.max(1, soldiers * OFFLINE_FOOD_PER_SOLDIER);
        int stock = VillageEquipmentStock.get(parent, "food_grain")
                + VillageEquipmentStock.get(parent, "food_meat");
        double stockPoor = 1.0 - clamp01(stock / (double) need);
        foodPoor = Math.max(foodPoor, stockPoor);
        d.avgArmor = avgArmor;
        d.avgFood = avgFood;
        d.equipPoor = equipPoor;
        d.foodPoor = foodPoor;          // the effective food poverty
        d.foodStock = stock;
        d.foodNeed = need;

        double wSum = wMoney + wEquip + wFood;
        if (wSum <= 0.0) wSum = 1.0;
        return clamp01((wMoney * moneyPoor + wEquip * equipPoor + wFood * foodPoor) / wSum);
    }

    /**
     * Poverty when no member is loaded: the money term blended with the
     * food stock coverage (grain + meat vs
     * {@link #OFFLINE_FOOD_PER_SOLDIER} units per soldier).
     */
    private static double offlinePovertyScore(VillageFaction parent,
                                              VillageNPCGroupManager.NPCGroup garrison,
                                              double moneyPoor, double wMoney,
                                              double wFood, Result d) {
        int soldiers = (garrison != null ? garrison.members.size() : 0);
        int need = Math.max(1, soldiers * OFFLINE_FOOD_PER_SOLDIER);
        int stock = VillageEquipmentStock.get(parent, "food_grain")
                + VillageEquipmentStock.get(parent, "food_meat");
        // Graduated: 0 when the stock covers the need, 1 when it is empty.
        double foodPoor = 1.0 - clamp01((double) stock / (double) need);
        d.foodStock = stock;
        d.foodNeed = need;
        d.foodPoor = foodPoor;

        double wSum = wMoney + wFood;
        if (wSum <= 0.0) return clamp01(moneyPoor);
        return clamp01((wMoney * moneyPoor + wFood * foodPoor) / wSum);
    }

    /**
     * Scores war pressure from the parent's overall assessment: threat
     * relative to its own military strength, plus 0.1 per enemy faction.
     */
    private static double warScore(FactionAssessment a, Result d) {
        if (a == null) return 0.0;
        d.enemies = a.enemyCount();
        d.threat = a.threatLevel;
        d.ownStrength = a.militaryStrength;
        double base = a.threatLevel / Math.max(1.0, a.militaryStrength);
        base += 0.1 * a.enemyCount();
        return clamp01(base);
    }

    /**
     * Scores how exposed the site is: the summed enemy strength within
     * {@code REBELLION_LOCAL_RADIUS} of the village, measured against the
     * parent's own strength there.
     */
    private static double frontierScore(FactionAssessment a, BlockPos center, Result d) {
        if (a == null || center == null) return 0.0;
        double radius = VRConfig.COMMON.REBELLION_LOCAL_RADIUS.get();
        d.localRadius = radius;

        double enemyLocal = 0.0;
        for (String enemyID : a.enemies) {
            FactionAssessment enemy = FactionAssessmentManager.get(enemyID);
            if (enemy != null) {
                enemyLocal += enemy.localStrengthNear(center, radius);
            }
        }
        d.enemyLocal = enemyLocal;
        if (enemyLocal <= 0.0) return 0.0;              // nothing hostile nearby

        // Own strength within the same radius so the two compare like-for-like.
        double ownLocal = a.localStrengthNear(center, radius);
        d.ownLocal = ownLocal;
        return clamp01(enemyLocal / (enemyLocal + ownLocal + 1.0));
    }
}
