package com.example.villagerecruits.armory.auto;

import com.example.villagerecruits.armory.ArmorKit;
import com.example.villagerecruits.armory.ArmoryAccess;
import com.example.villagerecruits.armory.ArmoryIds;
import com.example.villagerecruits.armory.ArmorySlot;
import com.example.villagerecruits.armory.GearKey;
import com.example.villagerecruits.armory.GearSet;
import com.example.villagerecruits.armory.ModernUniform;
import com.example.villagerecruits.armory.TechRequirements;
import com.example.villagerecruits.armory.TroopClass;
import com.example.villagerecruits.armory.TroopKind;
import com.example.villagerecruits.armory.cost.ArmoryPricing;
import com.example.villagerecruits.armory.cost.ItemPrice;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.VillageEquipmentTiers;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.technology.TechCosts;
import com.example.villagerecruits.technology.Technology;
import com.example.villagerecruits.technology.VillageAutoResearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Decides the pedestal gear of AI village factions.
 *
 * <p>For each (rank, kind) bracket and each slot it picks the best catalogue
 * piece that is <em>unlocked</em>, <em>usable by that kind</em>, paid in
 * materials the faction holds beyond its research reserve, and carried by its
 * income ({@link FactionIncome}) — and only when it beats the current piece by
 * {@code autoGearMargin}. Choices are written through
 * {@link ArmoryAccess#storeGear}.
 *
 * <p>A held piece whose materials the income no longer covers is dropped,
 * leaving the slot to the automatic ladder.
 *
 * <p>Player factions and factions under a modern uniform are never auto-geared.
 */
public final class VillageAutoGear {
    private VillageAutoGear() {}

    /** Ranks, strongest first. The fraction each represents is {@link #shareOf}. */
    private static final TroopClass[] RANKS = {
            TroopClass.LEADER, TroopClass.COMMANDER, TroopClass.ELITE, TroopClass.SOLDIER };

    /** Worn slots on a troop. The shieldbreaker is decided separately. */
    private static final ArmorySlot[] ARMOR = {
            ArmorySlot.CHEST, ArmorySlot.LEGS, ArmorySlot.HEAD, ArmorySlot.FEET };

    /**
     * The share of a piece's per-cycle need that income must still cover for a
     * held piece to be kept.
     */
    private static final double DROP_FRACTION = 0.5;

    private static double shareOf(TroopClass rank) {
        switch (rank) {
            case LEADER: return 0.02;
            case COMMANDER: return 0.10;
            case ELITE: return 0.18;
            case SOLDIER:
            default: return 0.70;
        }
    }

    // ===========================================================================
    // Deciding
    // ===========================================================================

    /** Configure one faction's pedestal gear. */
    public static void decide(ServerLevel level, VillageFaction faction) {
        if (level == null || faction == null || faction.id == null) return;
        if (!VRConfig.COMMON.AUTO_GEAR_ENABLED.get()) return;
        if (!ArmoryPricing.enabled()) return; // free gear: nothing to choose between
        if (!VillageFactionManager.isAiVillageFaction(faction.id)) return; // players pick their own gear
        if (ModernUniform.applies(faction)) return; // the uniform takes precedence

        int bestTier = Math.max(1, VillageEquipmentTiers.bestTierFor(faction));
        // What the faction wants to research is reserved before gear may spend it.
        Map<String, Integer> reserved = researchReserve(level, faction);

        for (TroopClass rank : RANKS) {
            int tier = ArmoryAccess.gearTierFor(faction, rank, bestTier);
            for (TroopKind kind : TroopKind.values()) {
                decideOne(level, faction, new GearKey(rank, kind, tier), rank, kind, reserved);
            }
        }
    }

    /**
     * The materials the faction is about to spend on research, as a map from
     * material id to how much of its store must be left untouched. Empty when
     * nothing is to be researched.
     */
    private static Map<String, Integer> researchReserve(ServerLevel level, VillageFaction faction) {
        Map<String, Integer> out = new HashMap<>();
        if (!VRConfig.COMMON.AUTO_GEAR_RESPECT_RESEARCH.get()) return out;
        try {
            Technology wanted = VillageAutoResearch.choose(level, faction);
            if (wanted == null) return out;
            TechCosts.Price price = TechCosts.nextLevelPrice(faction, wanted);
            if (price == null) return out;
            if (price.ingots() > 0) out.merge("iron_ingot", price.ingots(), Integer::sum);
        } catch (Throwable ignored) {
            // A reservation we cannot compute is treated as no reservation.
        }
        return out;
    }

    private static void decideOne(ServerLevel level, VillageFaction faction, GearKey key,
                                  TroopClass rank, TroopKind kind, Map<String, Integer> reserved) {
        GearSet current = ArmoryAccess.gearFor(faction, key);
        GearSet next = current == null ? new GearSet() : current.copy();
        boolean changed = false;

        // ---- Worn armor, one slot at a time, with the existing piece as the bar. ----
        // How many troops of this bracket a piece would have to outfit.
        double share = shareOf(rank);
        int troops = Math.max(1, faction.recruits.size());
        int rankSize = Math.max(1, (int) Math.ceil(troops * share));

        ArmorKit kit = next.armor.isEmpty() ? new ArmorKit() : next.armor.get(0).copy();
        for (ArmorySlot slot : ARMOR) {
            String held = kit.get(slot);

            // Drop the piece we can no longer resupply; the auto ladder takes over.
            if (!canStillSustain(level, faction, held, rankSize)) {
                kit.set(slot, "");
                held = "";
                changed = true;
            }

            String picked = choose(level, faction, slot, kind, held, rankSize, reserved);
            if (picked != null && !picked.equals(held)) {
                kit.set(slot, picked);
                changed = true;
            }
        }
        if (changed) {
            next.armor.clear();
            if (!kit.isEmpty()) next.armor.add(kit);
        }

        // ---- The weapon, for the troop's actual kind. ----
        ArmorySlot weaponSlot = kind.isRanged() ? ArmorySlot.RANGED : ArmorySlot.MELEE;
        String weapon = next.main.isEmpty() ? "" : next.main.get(0);
        if (!canStillSustain(level, faction, weapon, rankSize)) {
            next.main.clear();
            weapon = "";
            changed = true;
        }
        String pickedWeapon = choose(level, faction, weaponSlot, kind, weapon, rankSize, reserved);
        if (pickedWeapon != null && !pickedWeapon.equals(weapon)) {
            next.main.clear();
            next.main.add(pickedWeapon);
            changed = true;
        }

        // ---- One troop in N carries the shieldbreaker axe. ----
        if (applyShieldbreaker(level, faction, next, kind, rankSize, reserved)) changed = true;

        if (changed) ArmoryAccess.storeGear(level, faction, key, next);
    }

    /**
     * Store the shieldbreaker allocation for this kind: one troop in
     * {@code AUTO_GEAR_SHIELDBREAKER_ONE_IN} carries the axe. 0 or less leaves it
     * empty. Returns whether the set changed.
     */
    private static boolean applyShieldbreaker(ServerLevel level, VillageFaction faction,
                                              GearSet next, TroopKind kind, int rankSize,
                                              Map<String, Integer> reserved) {
        int oneIn = VRConfig.COMMON.AUTO_GEAR_SHIELDBREAKER_ONE_IN.get();
        String axe = null;
        if (oneIn > 0) {
            int carriers = Math.max(1, (int) Math.ceil(rankSize / (double) oneIn));
            axe = chooseShieldbreaker(level, faction, kind, carriers, reserved);
        }
        List<String> wanted = new java.util.ArrayList<>();
        if (axe != null) wanted.add(axe);
        if (wanted.equals(next.breaker)) return false;
        next.breaker.clear();
        next.breaker.addAll(wanted);
        return true;
    }

    /**
     * Best shieldbreaker this kind can use that the faction can afford for
     * {@code carriers} troops, or null. Only items that break shields are
     * eligible.
     */
    private static String chooseShieldbreaker(ServerLevel level, VillageFaction faction,
                                              TroopKind kind, int carriers,
                                              Map<String, Integer> reserved) {
        for (GearCatalog.Candidate c : GearCatalog.forSlot(ArmorySlot.MELEE)) {
            if (!breaksShields(c.item())) continue;
            if (!usableBy(c.item(), ArmorySlot.SHIELDBREAKER, kind)) continue;
            if (!unlockedFor(faction, c.id(), c.item(), ArmorySlot.MELEE)) continue;
            ItemPrice price = ArmoryPricing.priceOf(level, c.id());
            if (price == null || price.isRefused() || price.isFree()) continue;
            if (price.money() > 0) continue; // bought with currency, not produced
            if (price.materials().isEmpty()) continue;
            if (!affordableWithoutSalvage(faction, price, reserved, carriers)) continue;
            if (!sustainable(level, faction, price, carriers)) continue;
            return c.id();
        }
        return null;
    }

    /** Whether the item counters shields. */
    private static boolean breaksShields(Item item) {
        return ShieldBreakers.breaksShields(item);
    }

    /** Best unlocked, affordable, sustainable catalogue choice for this slot, or
     *  null if nothing clears the margin. */
    private static String choose(ServerLevel level, VillageFaction faction,
                                 ArmorySlot slot, TroopKind kind, String currentId, int rankSize,
                                 Map<String, Integer> reserved) {
        double currentScore = 0;
        if (currentId != null && !currentId.isEmpty()) {
            Item held = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(currentId));
            if (held != null) currentScore = GearStats.score(held, slot);
        }
        // The bar a replacement must clear. Relative, so cheap gear does not churn.
        double bar = currentScore * (1.0 + VRConfig.COMMON.AUTO_GEAR_MARGIN.get());

        // Candidates arrive best-first, so the first one that clears the bar and can
        // be afforded is the answer.
        for (GearCatalog.Candidate c : GearCatalog.forSlot(slot)) {
            if (c.score() <= bar) return null; // nothing past this clears the margin
            if (c.id().equals(currentId)) return null; // already the best we own
            if (!usableBy(c.item(), slot, kind)) continue;
            if (!unlockedFor(faction, c.id(), c.item(), slot)) continue;
            ItemPrice price = ArmoryPricing.priceOf(level, c.id());
            if (price == null || price.isRefused() || price.isFree()) continue;
            if (price.money() > 0) continue; // bought with currency, not produced
            if (price.materials().isEmpty()) continue; // no material cost

            if (!affordableWithoutSalvage(faction, price, reserved, rankSize)) continue;
            if (!sustainable(level, faction, price, rankSize)) continue;
            return c.id();
        }
        return null;
    }

    /**
     * Whether the gear this slot currently names can still be produced: each
     * material's income must cover at least {@link #DROP_FRACTION} of its need per
     * cycle for the whole rank.
     *
     * <p>Free gear, unpriced gear and empty slots count as sustainable.
     */
    private static boolean canStillSustain(ServerLevel level, VillageFaction faction, String id, int rankSize) {
        if (id == null || id.isEmpty()) return true;
        ItemPrice price = ArmoryPricing.priceOf(level, id);
        if (price == null || price.isRefused() || price.isFree() || price.materials().isEmpty()) return true;
        double cycles = Math.max(1, VRConfig.COMMON.AUTO_GEAR_SUSTAIN_CYCLES.get());
        for (Map.Entry<String, Integer> e : price.materials().entrySet()) {
            double needPerCycle = e.getValue().intValue() * (double) rankSize / cycles;
            if (needPerCycle <= 0) continue;
            double have = FactionIncome.rate(level, faction, e.getKey());
            if (have < needPerCycle * DROP_FRACTION) return false;
        }
        return true;
    }

    /** Weapons are gated by the weapon unlocks, everything else by its base id. */
    private static boolean unlockedFor(VillageFaction faction, String id, Item item, ArmorySlot slot) {
        if (slot != null && slot.isWeapon()) {
            return TechRequirements.isWeaponUnlocked(faction, item);
        }
        return TechRequirements.isUnlocked(faction, ArmoryIds.baseId(id));
    }

    /** Whether this troop kind can use the weapon: bows for archers, crossbows for
     *  crossbowmen, no projectile weapons for the rest. */
    private static boolean usableBy(Item item, ArmorySlot slot, TroopKind kind) {
        if (!slot.isWeapon()) return true; // armor is kind-agnostic
        switch (kind) {
            case RANGED: return item instanceof BowItem;
            case CROSSBOW: return item instanceof CrossbowItem;
            default: return !(item instanceof ProjectileWeaponItem);
        }
    }

    /**
     * Whether the faction can pay for a first batch out of what it already holds,
     * after the research reserve.
     */
    private static boolean affordableWithoutSalvage(VillageFaction faction, ItemPrice price,
                                                    Map<String, Integer> reserved, int rankSize) {
        // One batch: a quarter of the rank, at least two pieces.
        int batch = Math.max(2, (int) Math.ceil(rankSize * 0.25));
        for (Map.Entry<String, Integer> e : price.materials().entrySet()) {
            long need = (long) e.getValue().intValue() * batch;
            long have = VillageEquipmentStock.spendableAnyStore(faction, e.getKey())
                    - reserved.getOrDefault(e.getKey(), 0);
            if (have < need) return false;
        }
        return true;
    }

    /**
     * Whether production can carry it: each material's income must cover the
     * rank's need spread over the sustain cycles.
     */
    private static boolean sustainable(ServerLevel level, VillageFaction faction,
                                       ItemPrice price, int rankSize) {
        double cycles = Math.max(1, VRConfig.COMMON.AUTO_GEAR_SUSTAIN_CYCLES.get());
        for (Map.Entry<String, Integer> e : price.materials().entrySet()) {
            double needPerCycle = e.getValue().intValue() * (double) rankSize / cycles;
            if (needPerCycle <= 0) continue;
            double have = FactionIncome.rate(level, faction, e.getKey());
            if (have < needPerCycle) return false;
        }
        return true;
    }

    // ===========================================================================
    // Explaining
    // ===========================================================================

    /**
     * Why a pedestal carries what it carries. Walks the same checks
     * {@link #decideOne} makes, slot by slot, and says what would be chosen and
     * what is refused.
     */
    public static List<String> explain(ServerLevel level, VillageFaction faction,
                                       TroopClass rank, TroopKind kind) {
        List<String> out = new java.util.ArrayList<>();
        if (level == null || faction == null) return out;
        if (!VRConfig.COMMON.AUTO_GEAR_ENABLED.get()) out.add("§cautoGearEnabled is OFF");
        if (!ArmoryPricing.enabled()) out.add("§cGear pricing is OFF: gear is free, nothing to choose");
        if (!VillageFactionManager.isAiVillageFaction(faction.id)) {
            out.add("§ePLAYER faction: never auto-geared. This doctrine is yours.");
            return out;
        }
        if (ModernUniform.applies(faction)) {
            out.add("§eModern uniform applies: auto-gear stands aside for it.");
            return out;
        }

        int bestTier = Math.max(1, VillageEquipmentTiers.bestTierFor(faction));
        int tier = ArmoryAccess.gearTierFor(faction, rank, bestTier);
        int troops = Math.max(1, faction.recruits.size());
        int rankSize = Math.max(1, (int) Math.ceil(troops * shareOf(rank)));
        Map<String, Integer> reserved = researchReserve(level, faction);
        out.add("§7" + rank.name() + "/" + kind.name() + " tier " + tier
                + " · rank size ~" + rankSize + " of " + troops + " troops");
        if (!reserved.isEmpty()) {
            out.add("§7Reserved for research: " + reserved);
        }

        GearSet set = ArmoryAccess.gearFor(faction, new GearKey(rank, kind, tier));
        ArmorySlot weaponSlot = kind.isRanged() ? ArmorySlot.RANGED : ArmorySlot.MELEE;
        ArmorySlot[] slots = { ArmorySlot.CHEST, ArmorySlot.LEGS, ArmorySlot.HEAD, ArmorySlot.FEET, weaponSlot };
        for (ArmorySlot slot : slots) {
            String currentId = "";
            if (set != null) {
                if (slot.isWeapon()) currentId = set.main.isEmpty() ? "" : set.main.get(0);
                else if (!set.armor.isEmpty()) currentId = set.armor.get(0).get(slot);
            }
            String note = currentId.isEmpty() ? "(automatic ladder)" : currentId;
            if (!currentId.isEmpty() && !canStillSustain(level, faction, currentId, rankSize)) {
                note += " §c(supply gone - will be dropped on the next pass)";
            }
            out.add("§f" + slot.name() + "§7 currently: " + note);
            explainSlot(level, faction, slot, kind, currentId, rankSize, reserved, out);
        }
        return out;
    }

    private static void explainSlot(ServerLevel level, VillageFaction faction, ArmorySlot slot,
                                    TroopKind kind, String currentId, int rankSize,
                                    Map<String, Integer> reserved, List<String> out) {
        double currentScore = 0;
        if (!currentId.isEmpty()) {
            Item held = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(currentId));
            if (held != null) currentScore = GearStats.score(held, slot);
        }
        double bar = currentScore * (1.0 + VRConfig.COMMON.AUTO_GEAR_MARGIN.get());
        int shown = 0;
        for (GearCatalog.Candidate c : GearCatalog.forSlot(slot)) {
            if (shown >= 6) break;
            if (c.score() <= bar) {
                out.add("  §7- " + c.id() + ": §8score " + fmt(c.score()) + " does not beat the bar " + fmt(bar));
                break;
            }
            String verdict;
            if (!usableBy(c.item(), slot, kind)) verdict = "§8wrong weapon type for " + kind.name();
            else if (!unlockedFor(faction, c.id(), c.item(), slot)) verdict = "§cnot researched";
            else {
                ItemPrice price = ArmoryPricing.priceOf(level, c.id());
                if (price == null || price.isRefused()) verdict = "§8cannot be priced";
                else if (price.isFree() || price.materials().isEmpty()) verdict = "§8no material price";
                else if (price.money() > 0) verdict = "§8bought with coin, not produced";
                else if (!affordableWithoutSalvage(faction, price, reserved, rankSize))
                    verdict = "§estock will not cover a batch (salvage does not count): " + price.describe();
                else if (!sustainable(level, faction, price, rankSize))
                    verdict = "§eproduction will not sustain it: " + price.describe();
                else verdict = "§aCHOSEN (" + price.describe() + ")";
            }
            out.add("  §7- " + c.id() + " §7[" + fmt(c.score()) + "] " + verdict);
            shown++;
            if (verdict.contains("CHOSEN")) break;
        }
    }

    private static String fmt(double d) {
        return String.format(java.util.Locale.ROOT, "%.1f", d);
    }

    // ===========================================================================
    // Render
    // ===========================================================================

    /** What a faction currently holds at its pedestals, as short lines. One line
     *  per bracket that has something on it. */
    public static List<String> describe(ServerLevel level, VillageFaction faction) {
        List<String> out = new java.util.ArrayList<>();
        if (faction == null) return out;
        int bestTier = VillageEquipmentTiers.bestTierFor(faction);
        for (TroopClass rank : RANKS) {
            int tier = ArmoryAccess.gearTierFor(faction, rank, bestTier);
            for (TroopKind kind : TroopKind.values()) {
                GearSet set = ArmoryAccess.gearFor(faction, new GearKey(rank, kind, tier));
                if (set == null || set.isEmpty()) continue;
                StringBuilder sb = new StringBuilder();
                sb.append(rank.name()).append('/').append(kind.name()).append(" t").append(tier).append(": ");
                if (!set.main.isEmpty()) sb.append(set.main.get(0)).append(' ');
                if (!set.armor.isEmpty()) {
                    ArmorKit kit = set.armor.get(0);
                    sb.append('[').append(kit.head).append(' ').append(kit.chest).append(' ')
                      .append(kit.legs).append(' ').append(kit.feet).append(']');
                }
                out.add(sb.toString());
            }
        }
        return out;
    }
}
