package com.example.villagerecruits.technology;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.materials.FamilyBill;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerLevel;
import org.slf4j.Logger;

/**
 * Runs research: starts a job (paid in full up front), adds research points to each running
 * slot every researchIntervalTicks and raises the level when a job completes.
 */
public final class TechManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    private TechManager() {}

    /** Villagers across every village of the faction, from the population ledger. */
    public static int population(VillageFaction faction) {
        if (faction == null) return 0;
        int pop = 0;
        for (int n : faction.centerVillagerLedger.values()) pop += Math.max(0, n);
        return pop;
    }

    /** 2 when parallel research is on and the population reaches the threshold, else 1. */
    public static int researchSlots(VillageFaction faction) {
        if (!VRConfig.COMMON.TECH_PARALLEL_RESEARCH_ENABLED.get()) return 1;
        return population(faction) >= VRConfig.COMMON.TECH_SECOND_SLOT_MIN_POPULATION.get() ? 2 : 1;
    }

    /** Villagers still missing for the second slot; 0 when it is open or can never open. */
    public static int villagersToSecondSlot(VillageFaction faction) {
        if (!VRConfig.COMMON.TECH_PARALLEL_RESEARCH_ENABLED.get()) return 0;
        return Math.max(0, VRConfig.COMMON.TECH_SECOND_SLOT_MIN_POPULATION.get() - population(faction));
    }

    /** Research points the faction earns per second: base + villagers + workers. */
    public static double pointsPerSecond(VillageFaction faction) {
        return VRConfig.COMMON.TECH_RESEARCH_BASE_RATE.get()
                + population(faction) * VRConfig.COMMON.TECH_RESEARCH_PER_VILLAGER.get()
                + Math.max(0, faction.workers) * VRConfig.COMMON.TECH_RESEARCH_PER_WORKER.get();
    }

    /** Research points added to a slot per update. */
    private static int pointsPerUpdate(VillageFaction faction) {
        int interval = Math.max(20, VRConfig.COMMON.TECH_RESEARCH_INTERVAL_TICKS.get());
        return (int) Math.max(1, Math.round(pointsPerSecond(faction) * interval / 20.0));
    }

    /** Ticks until the job in a slot completes at the current rate, 0 when idle. */
    public static int ticksRemaining(VillageFaction faction, int slot) {
        if (TechState.researching(faction, slot) == null) return 0;
        int left = Math.max(0, TechState.required(faction, slot) - TechState.progress(faction, slot));
        int interval = Math.max(20, VRConfig.COMMON.TECH_RESEARCH_INTERVAL_TICKS.get());
        long updates = (left + pointsPerUpdate(faction) - 1) / pointsPerUpdate(faction);
        return (int) Math.min(Integer.MAX_VALUE, updates * interval);
    }

    /** The first idle slot the faction may use, or -1. */
    public static int freeSlot(VillageFaction faction) {
        int slots = researchSlots(faction);
        for (int slot = 0; slot < slots; slot++) {
            if (TechState.researching(faction, slot) == null) return slot;
        }
        return -1;
    }

    /** Why the technology cannot be started now, or null when it can. */
    public static String whyNot(VillageFaction faction, Technology tech) {
        if (faction == null || tech == null) return "no faction or technology";
        if (!TechAccess.treeEnabled()) return "the tech tree is disabled";
        if (!TechAccess.isOffered(tech)) return "not offered on this server";
        if (TechAccess.isDisabledByAdmin(tech)) return "disabled by an admin";
        if (TechState.level(faction, tech) >= tech.maxLevel) return "already at max level";
        if (TechState.isResearching(faction, tech)) return "already being researched";
        if (!TechState.prerequisitesMet(faction, tech)) return "prerequisites not met";
        if (freeSlot(faction) < 0) return "no free research slot";
        if (!TechCosts.canAfford(faction, tech)) return "not enough materials";
        return null;
    }

    /** Pays for the next level and starts it in a free slot. False when it cannot start. */
    public static boolean start(ServerLevel level, VillageFaction faction, Technology tech) {
        if (whyNot(faction, tech) != null) return false;
        TechCosts.Price price = TechCosts.nextLevelPrice(faction, tech);
        FamilyBill bill = billOf(price);
        if (!faction.cheatMode) {
            if (!VillageMaterialStock.spend(level, faction, bill)) return false;
            if (price.ingots() > 0
                    && !VillageEquipmentStock.spend(level, faction, "iron_ingot", price.ingots())) {
                VillageMaterialStock.refund(level, faction, bill);
                return false;
            }
        }
        TechState.setSlot(faction, freeSlot(faction), tech, 0);
        VillageFactionSaveData.get(level).m_77762_();
        LOGGER.info("[VillageRecruits][Tech] {} started {} level {}", faction.id, tech.key,
                TechState.level(faction, tech) + 1);
        return true;
    }

    /** Adds the next level straight away, with no cost. */
    public static void grant(ServerLevel level, VillageFaction faction, Technology tech) {
        int next = Math.min(tech.maxLevel, TechState.level(faction, tech) + 1);
        faction.techLevels.put(tech, next);
        for (int slot = 0; slot < 2; slot++) {
            if (next >= tech.maxLevel && tech.equals(TechState.researching(faction, slot))) TechState.setSlot(faction, slot, null, 0);
        }
        VillageFactionSaveData.get(level).m_77762_();
    }

    private static FamilyBill billOf(TechCosts.Price price) {
        FamilyBill bill = new FamilyBill();
        for (var e : price.materials().entrySet()) {
            if (e.getValue() > 0) bill.units.put(e.getKey(), e.getValue());
        }
        return bill;
    }

    /** One research update for every faction. */
    public static void tick(ServerLevel level) {
        if (!TechAccess.treeEnabled()) return;
        boolean dirty = false;
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction == null) continue;
            for (int slot = 0; slot < 2; slot++) {
                Technology tech = TechState.researching(faction, slot);
                if (tech == null) continue;
                dirty = true;
                if (TechAccess.isDisabledByAdmin(tech)) {
                    refund(level, faction, tech);
                    TechState.setSlot(faction, slot, null, 0);
                    LOGGER.info("[VillageRecruits][Tech] {} research of {} refunded: disabled by an admin",
                            faction.id, tech.key);
                    continue;
                }
                int progress = TechState.progress(faction, slot) + pointsPerUpdate(faction);
                int required = TechState.required(faction, slot);
                if (progress < required) {
                    TechState.setSlot(faction, slot, tech, progress);
                    continue;
                }
                TechState.setSlot(faction, slot, null, 0);
                int next = Math.min(tech.maxLevel, TechState.level(faction, tech) + 1);
                faction.techLevels.put(tech, next);
                LOGGER.info("[VillageRecruits][Tech] {} completed {} level {}", faction.id, tech.key, next);
            }
        }
        if (dirty) VillageFactionSaveData.get(level).m_77762_();
    }

    private static void refund(ServerLevel level, VillageFaction faction, Technology tech) {
        if (faction.cheatMode) return;
        TechCosts.Price price = TechCosts.nextLevelPrice(faction, tech);
        VillageMaterialStock.refund(level, faction, billOf(price));
        if (price.ingots() > 0) VillageEquipmentStock.addRefund(level, faction, "iron_ingot", price.ingots());
    }
}
