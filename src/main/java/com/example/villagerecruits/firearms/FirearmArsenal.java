/*
 * Decides whether a recruit should get a firearm, picks one from the Warium and TACZ guns a
 * faction has unlocked, builds it, bills the village and equips the recruit with spare ammunition.
 * tryArm and tryArmForMoney follow the same path: chooseRanked filters and orders the candidates,
 * buildSafely makes the stack, payment is taken only after a build succeeds, and issue hands the
 * gun over. Prices are the Cls multipliers times the configured per-unit costs, or recipe prices
 * when that option is on and a level is available. The memoised cheapestRecipeIron value is the
 * only mutable static state, and reset clears it. Other helpers report whether a recruit already
 * carries a gun and which guns a blacksmith can stock.
 */
package com.example.villagerecruits.firearms;

import com.example.villagerecruits.armory.TechRequirements;
import com.example.villagerecruits.armory.cost.ArmoryPricing;
import com.example.villagerecruits.armory.cost.ItemPrice;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.VillageEconomySpend;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.events.FirearmModFlags;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.special.warium.WariumItems;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;
import com.talhanation.recruits.entities.AbstractLeaderEntity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.BowmanEntity;
import com.talhanation.recruits.entities.CrossBowmanEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Arms recruits with Warium or TACZ firearms, paid for from the village's material stock or its
 * treasury. {@link FirearmModFlags} and the faction's research decide which mod's guns are offered.
 */
public final class FirearmArsenal {
    /**
     * Holds only static helpers, so no instance is ever created.
     */
    private FirearmArsenal() {}

    /** Billing class. A shotgun pays for a rifle. */
    public enum Cls {
        /**
         * A sidearm costs one unit of iron and one unit of money. With FIREARM_COST_IRON at 3, the
         * bill is 3 iron and no gold or diamond.
         */
        SIDEARM(1, 0, 0, 1),
        RIFLE(2, 1, 0, 2),
        /**
         * A heavy weapon costs four times the per-unit iron and money, plus gold and one diamond
         * unit. With FIREARM_COST_MONEY at 10, it costs 40 from the treasury.
         */
        HEAVY(4, 2, 1, 4);

        /**
         * The iron, gold and diamond fields scale the configured material costs, and mult scales
         * the configured money cost. See iron(), gold(), diamond() and money().
         */
        public final int iron, gold, diamond, mult;

        Cls(int iron, int gold, int diamond, int mult) {
            this.iron = iron;
            this.gold = gold;
            this.diamond = diamond;
            this.mult = mult;
        }
    }

    /** Warium gun items (crusty_chunks namespace) and their billing class. */
    private static final Map<String, Cls> WARIUM_GUNS = Map.ofEntries(
            Map.entry("auto_pistol", Cls.SIDEARM),
            Map.entry("semi_automatic_pistol_animated", Cls.SIDEARM),
            Map.entry("stealth_pistol", Cls.SIDEARM),
            Map.entry("revolver_animated", Cls.SIDEARM),
            Map.entry("flare_pistol", Cls.SIDEARM),
            Map.entry("lever_rifle", Cls.RIFLE),
            Map.entry("breech_rifle", Cls.RIFLE),
            Map.entry("single_shot_rifle", Cls.RIFLE),
            Map.entry("bolt_action_rifle_animated", Cls.RIFLE),
            Map.entry("machine_carbine", Cls.RIFLE),
            Map.entry("smg_animated", Cls.RIFLE),
            Map.entry("burst_rifle", Cls.RIFLE),
            Map.entry("semi_automatic_rifle_animated", Cls.RIFLE),
            Map.entry("break_action_shotgun_animated", Cls.RIFLE),
            Map.entry("pump_action_shotgun_animated", Cls.RIFLE),
            Map.entry("automatic_rifle", Cls.RIFLE),
            Map.entry("battle_rifle", Cls.RIFLE),
            Map.entry("grenade_launcher", Cls.HEAVY),
            Map.entry("smoke_launcher", Cls.HEAVY));

    /** A TACZ gun is classed by hints in its id path; anything unmatched is a rifle. */
    private static final String[] HEAVY_HINTS = {"rpg", "launcher", "m320", "at4", "javelin"};
    /**
     * Checked only after HEAVY_HINTS and by substring, so a path containing both "launcher" and
     * "pistol" is HEAVY. A path matching neither list falls through to RIFLE.
     */
    private static final String[] SIDEARM_HINTS = {"pistol", "glock", "m1911", "deagle", "revolver",
            "p320", "cz75", "m9a4", "rhino", "taurus", "mk23", "b93r"};
    /**
     * Caps how many ranked candidates are built before giving up, so a long pool of broken guns
     * cannot be tried without end.
     */
    private static final int MAX_BUILD_ATTEMPTS = 8;

    /**
     * Returns true when a gun was built, paid for in materials and equipped. It also returns true
     * when chooseRanked found nothing but the recruit already holds a working advanced firearm.
     */
    public static boolean tryArm(ServerLevel level, VillageFaction faction, AbstractRecruitEntity recruit, StringBuilder log) {
        if (level == null) return false;
        // The affordability filter checks every material in the candidate's bill against the
        // village stock, ignoring the firearm reserve.
        List<Candidate> ranked = chooseRanked(faction, recruit, c -> canAfford(level, faction, c), log, level);
        if (ranked.isEmpty()) return alreadyArmed(recruit); // chooseRanked already wrote why
        // Try candidates in rank order; a gun is paid for only once it has actually been built.
        for (int i = 0; i < ranked.size() && i < MAX_BUILD_ATTEMPTS; i++) {
            Candidate chosen = ranked.get(i);
            ItemStack stack = buildSafely(chosen, recruit, log);
            // A candidate that failed to build costs nothing and the loop moves on to the next
            // rank.
            if (stack.m_41619_()) continue;
            // If payment fails for a gun that did build, the method stops here and does not try a
            // cheaper candidate further down the list.
            if (!pay(level, faction, chosen)) {
                note(log, "firearm: could not pay for " + chosen.label + " (" + chosen.cls + ")");
                return false;
            }
            // The billing class name becomes the detail shown in the log line.
            issue(recruit, chosen, stack, log, chosen.cls.toString());
            return true;
        }
        note(log, "firearm: none of the " + ranked.size() + " affordable guns could be assembled");
        return false;
    }

    /** Like {@link #tryArm}, but paid from the treasury; returns the money spent, or 0. */
    public static int tryArmForMoney(VillageFaction faction, AbstractRecruitEntity recruit, int budget, StringBuilder log) {
        // Affordability here is judged only against the caller's budget, not the treasury itself.
        // A gun within budget can therefore still be refused by spend below. Passing a null level
        // makes every bill, including the one in the cannot-afford note, use the class ladder.
        List<Candidate> ranked = chooseRanked(faction, recruit, c -> money(c.cls) <= budget, log, null);
        if (ranked.isEmpty()) return 0;
        for (int i = 0; i < ranked.size() && i < MAX_BUILD_ATTEMPTS; i++) {
            Candidate chosen = ranked.get(i);
            ItemStack stack = buildSafely(chosen, recruit, log);
            if (stack.m_41619_()) continue;
            int cost = money(chosen.cls);
            // The cost is charged only after the stack exists, so a broken gun never takes money.
            // A refusal ends the attempt without trying other candidates.
            if (!VillageEconomySpend.spend(faction, cost)) {
                note(log, "firearm: treasury refused " + cost + " for " + chosen.label);
                return 0;
            }
            issue(recruit, chosen, stack, log, chosen.cls + ", cost " + cost);
            return cost;
        }
        note(log, "firearm: none of the " + ranked.size() + " affordable guns could be assembled");
        return 0;
    }

    /** Builds the candidate's gun and fits TACZ attachments; an empty stack when nothing could be built. */
    private static ItemStack buildSafely(Candidate chosen, AbstractRecruitEntity recruit, StringBuilder log) {
        ItemStack stack;
        try {
            // Any throwable from building is caught and turned into an empty result, so one broken
            // gun definition only skips that candidate.
            stack = chosen.build();
        } catch (Throwable t) {
            note(log, "firearm: " + chosen.label + " threw while building (" + t + ")");
            return ItemStack.f_41583_;
        }
        if (stack == null || stack.m_41619_()) {
            note(log, "firearm: " + chosen.label + " built nothing (missing item or gun id) - trying the next gun");
            return ItemStack.f_41583_;
        }
        // Attachments are picked per recruit, seeded by his UUID.
        if (chosen.taczGun != null && recruit != null) {
            // The most significant bits of the recruit's UUID seed the attachment choice, so the
            // same soldier gets the same attachments each time the same gun is built.
            int fitted = TaczAttachments.fit(stack, chosen.taczGun,
                    recruit.m_20148_().getMostSignificantBits());
            if (fitted > 0) note(log, "firearm: fitted " + fitted + " attachment(s) to " + chosen.label);
        }
        return stack;
    }

    /**
     * Everything the faction may buy and afford right now, best pick first - or empty when no
     * firearm should be bought at all, in which case the reason has already been written to the log.
     */
    private static List<Candidate> chooseRanked(VillageFaction faction, AbstractRecruitEntity recruit,
                                                Predicate<Candidate> affordable,
                                                StringBuilder log, ServerLevel level) {
        // Returns an empty list in every "do not buy" case. All cases except a null faction or
        // recruit, the master switch and an already armed recruit write a log note first.
        if (faction == null || recruit == null) return List.of();
        // Drop a held TACZ gun that no longer resolves; then bail if a real firearm is already carried.
        sanitizeHeldGun(recruit);
        if (!VRConfig.COMMON.FIREARMS_AI_ENABLED.get()) return List.of(); // the master switch
        if (alreadyArmed(recruit)) return List.of();
        // Each line needs both the mod flag and the matching research. For example, TACZ usable
        // without Precision Firearms researched leaves only Warium guns.
        boolean warium = FirearmModFlags.wariumUsableByAi() && TechAccess.isActive(faction, Technology.FIREARM_MACHINING);
        boolean tacz = FirearmModFlags.taczUsableByAi() && TechAccess.isActive(faction, Technology.PRECISION_FIREARMS);
        if (!warium && !tacz) {
            note(log, "firearm: locked (Warium usable=" + FirearmModFlags.wariumUsableByAi()
                    + "/researched=" + TechAccess.isActive(faction, Technology.FIREARM_MACHINING)
                    + ", TACZ usable=" + FirearmModFlags.taczUsableByAi()
                    + "/researched=" + TechAccess.isActive(faction, Technology.PRECISION_FIREARMS) + ")");
            return List.of(); // neither firearms line is both usable and researched
        }

        List<Candidate> pool = new ArrayList<>();
        if (warium) collectWarium(pool);
        if (tacz) TaczBridge.collect(pool);
        // Heavy TACZ models listed in FIREARMS_TIER2 wait for Precision Firearms level 2.
        if (tacz && com.example.villagerecruits.technology.TechAccess.effectiveLevel(
                faction, com.example.villagerecruits.technology.Technology.PRECISION_FIREARMS) < 2) {
            int before = pool.size();
            pool.removeIf(c -> c.taczGun != null && tier2Only(c.taczGun.toString()));
            if (pool.size() != before) {
                note(log, "firearm: " + (before - pool.size())
                        + " heavy model(s) held back until Precision Firearms level 2");
            }
        }
        if (pool.isEmpty()) {
            note(log, "firearm: no gun in the allowed pool (deny list, or the mod ships none)");
            return List.of();
        }

        List<Candidate> ok = new ArrayList<>(pool.size());
        // The affordability test is the caller's predicate: stock-based for tryArm, budget-based
        // for tryArmForMoney.
        for (Candidate c : pool) if (affordable.test(c)) ok.add(c);
        if (ok.isEmpty()) {
            // The note lists what the village has and the lowest-weight bill in the whole pool,
            // not just the affordable part.
            note(log, "firearm: cannot afford any of " + pool.size() + " guns - " + purse(level, faction, pool));
            return List.of();
        }
        List<Candidate> ranked = new ArrayList<>(ok.size());
        if (prefersRifle(recruit)) {
            // TACZ rifles first, then everything else.
            List<Candidate> rifles = new ArrayList<>();
            List<Candidate> rest = new ArrayList<>();
            // Only TACZ rifles go to the front. Warium rifles fall into the rest group with the
            // sidearms and heavy weapons.
            for (Candidate c : ok) (c.taczGun != null && c.cls == Cls.RIFLE ? rifles : rest).add(c);
            rotateInto(ranked, rifles, recruit);
            rotateInto(ranked, rest, recruit);
            if (!rifles.isEmpty()) note(log, "firearm: commander prefers a rifle (" + rifles.size() + " affordable)");
        } else {
            rotateInto(ranked, ok, recruit);
        }
        return ranked;
    }

    /** Appends {@code from} into {@code into} starting at a stable per-soldier offset. */
    private static void rotateInto(List<Candidate> into, List<Candidate> from, AbstractRecruitEntity recruit) {
        if (from.isEmpty()) return;
        // floorMod keeps the offset non-negative for negative hash codes. For example, 5
        // candidates and a hash of -7 give start 3, so the order is 3, 4, 0, 1, 2. Each recruit
        // always starts at the same place for a pool of a given size and order.
        int start = Math.floorMod(recruit.m_20148_().hashCode(), from.size());
        for (int i = 0; i < from.size(); i++) into.add(from.get((start + i) % from.size()));
    }

    /** Leaders prefer a rifle when commander ranged combat is enabled. */
    private static boolean prefersRifle(AbstractRecruitEntity recruit) {
        // Only leader-type recruits can prefer a rifle. For them the COMMANDER_RANGED config
        // decides.
        if (!(recruit instanceof AbstractLeaderEntity)) return false;
        return VRConfig.COMMON.COMMANDER_RANGED.get();
    }

    private static void note(StringBuilder log, String msg) {
        // A null log disables logging. Every note is indented and ends its own line.
        if (log != null) log.append("  · ").append(msg).append('\n');
    }

    /** True when the recruit holds or carries any firearm, advanced or tech-gated. */
    public static boolean carriesFirearm(AbstractRecruitEntity recruit) {
        if (recruit == null) return false;
        if (isGun(recruit.m_21205_()) || isGun(recruit.m_21206_())) return true;
        try {
            Container inv = recruit.getInventory();
            if (inv == null) return false;
            // Any throwable while reading the inventory is swallowed, and the recruit is then
            // reported as unarmed unless a hand held a gun.
            for (int i = 0; i < inv.m_6643_(); i++) if (isGun(inv.m_8020_(i))) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    private static boolean isGun(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        if (isAdvancedFirearm(stack)) return true;
        return TechRequirements.requiredForHeldWeapon(stack.m_41720_()) != null;
    }

    /**
     * Counts only Warium guns and resolvable TACZ guns, in either hand or any inventory slot. A
     * TACZ gun whose id no longer resolves does not count as armed.
     */
    private static boolean alreadyArmed(AbstractRecruitEntity recruit) {
        if (recruit == null) return false;
        if (isAdvancedFirearm(recruit.m_21205_())) return true;
        if (isAdvancedFirearm(recruit.m_21206_())) return true;
        try {
            Container inv = recruit.getInventory();
            if (inv == null) return false;
            for (int i = 0; i < inv.m_6643_(); i++) if (isAdvancedFirearm(inv.m_8020_(i))) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    private static void issue(AbstractRecruitEntity recruit, Candidate chosen, ItemStack stack, StringBuilder log,
                              String detail) {
        // The new gun replaces whatever the main hand held. sanitizeHeldGun and alreadyArmed have
        // already ruled out a working firearm there.
        recruit.m_21008_(InteractionHand.MAIN_HAND, stack);
        try {
            // Switching the recruit to ranged combat is attempted, but failure is ignored so the
            // gun and ammo are still given.
            recruit.setShouldRanged(true);
        } catch (Throwable ignored) {}
        chosen.giveAmmo(recruit);
        if (log != null) {
            log.append("  + firearm -> ").append(chosen.label).append(" (").append(detail).append(")\n");
        }
    }

    /** Empties the main hand when it holds a TACZ gun that does not resolve once the gun index is ready. */
    public static void sanitizeHeldGun(AbstractRecruitEntity recruit) {
        if (recruit == null) return;
        ItemStack held = recruit.m_21205_();
        if (held.m_41619_()) return;
        if (!TaczBridge.isGun(held.m_41720_())) return;
        if (!TaczBridge.indexReady()) return;
        if (TaczBridge.isResolvableGun(held)) return;
        recruit.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    /** Bowmen and crossbowmen may carry firearms; every recruit type may when the config says so. */
    public static boolean mayCarryFirearm(AbstractRecruitEntity recruit) {
        if (recruit == null) return false;
        try {
            // If reading this config throws, the check falls back to the bowman and crossbowman
            // rule.
            if (VRConfig.COMMON.FIREARMS_ALL_RECRUIT_TYPES.get()) return true;
        } catch (Throwable ignored) {}
        return recruit instanceof BowmanEntity || recruit instanceof CrossBowmanEntity;
    }

    public static boolean anyFirearmTechActive(VillageFaction faction) {
        if (faction == null) return false;
        // Mirrors the warium/tacz test in chooseRanked. It is true when either firearms line is
        // both usable and researched.
        return FirearmModFlags.wariumUsableByAi() && TechAccess.isActive(faction, Technology.FIREARM_MACHINING)
                || FirearmModFlags.taczUsableByAi() && TechAccess.isActive(faction, Technology.PRECISION_FIREARMS);
    }

    public static ResourceLocation taczGunIdOf(ItemStack stack) {
        return TaczBridge.gunIdOf(stack);
    }

    public static boolean taczKnowsGun(ResourceLocation gunId) {
        return TaczBridge.knowsGun(gunId);
    }

    public static ItemStack buildTaczGun(ResourceLocation gunId) {
        return TaczBridge.build(gunId);
    }

    /** True for the bare TACZ gun item, whatever gun id it carries. */
    public static boolean isBareTaczGunItem(net.minecraft.world.item.Item item) {
        return TaczBridge.isGun(item);
    }

    public static boolean isAdvancedFirearm(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        // A bare TACZ gun item is only a firearm when the id it carries resolves. Anything else
        // must be a listed Warium gun in the crusty_chunks namespace.
        if (TaczBridge.isGun(stack.m_41720_())) {
            // A TACZ gun counts only when its gun id resolves.
            return TaczBridge.isResolvableGun(stack);
        }
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key != null && "crusty_chunks".equals(key.m_135827_())
                && WARIUM_GUNS.containsKey(key.m_135815_());
    }

    // -------------------------------------------------------------------------------
    // Warium
    // -------------------------------------------------------------------------------

    private static void collectWarium(List<Candidate> out) {
        // Map.ofEntries gives no fixed iteration order, so the Warium part of the pool can be
        // ordered differently between runs.
        for (Map.Entry<String, Cls> e : WARIUM_GUNS.entrySet()) {
            String id = "crusty_chunks:" + e.getKey();
            // The deny check works on the full id before any registry lookup. For example, a deny
            // term "smg" drops crusty_chunks:smg_animated unless the allow list names that exact
            // id.
            if (denied(id)) continue;
            ResourceLocation key = ResourceLocation.m_135820_(id);
            // An id that fails to parse gives null and is skipped.
            if (key == null) continue;
            Item item = ForgeRegistries.ITEMS.getValue(key);
            // Guns that are not in the item registry, for example when Warium is not installed,
            // add no candidate.
            if (item != null && item != Items.f_41852_) {
                out.add(Candidate.warium(item, e.getValue(), id));
            }
        }
    }

    // -------------------------------------------------------------------------------
    // Shared
    // -------------------------------------------------------------------------------

    /** Billing class from an item or gun id path. */
    static Cls classify(String path) {
        // A null path becomes an empty string and is classed as RIFLE. For example, "m320_gl" is
        // HEAVY, "glock_17" is SIDEARM and "ak47" is RIFLE.
        String p = path == null ? "" : path.toLowerCase(Locale.ROOT);
        for (String h : HEAVY_HINTS) if (p.contains(h)) return Cls.HEAVY;
        for (String h : SIDEARM_HINTS) if (p.contains(h)) return Cls.SIDEARM;
        return Cls.RIFLE;
    }

    static boolean denied(String fullId) {
        // A null id is treated as denied.
        if (fullId == null) return true;
        String id = fullId.toLowerCase(Locale.ROOT);
        try {
            for (String allowed : VRConfig.COMMON.FIREARMS_ALLOW_EXTRA.get()) {
                if (allowed == null) continue;
                // The allow list must match the whole id exactly, ignoring case and surrounding
                // spaces, and it wins over any deny term.
                if (id.equals(allowed.trim().toLowerCase(Locale.ROOT))) return false; // exact grant overrides DENY
            }
            for (String deniedTerm : VRConfig.COMMON.FIREARMS_DENY.get()) {
                // Blank deny terms are skipped. Without this, an empty term would be contained in
                // every id and deny everything.
                if (deniedTerm == null || deniedTerm.isBlank()) continue;
                if (id.contains(deniedTerm.trim().toLowerCase(Locale.ROOT))) return true;
            }
        } catch (Throwable ignored) { return true; }
        return false;
    }

    /**
     * Is this gun held back until Precision Firearms reaches level 2? Substring match against
     * FIREARMS_TIER2; an exact FIREARMS_ALLOW_EXTRA entry exempts the gun.
     */
    static boolean tier2Only(String fullId) {
        // A null id is never gated. Unlike denied(), a config read failure also leaves the gun
        // ungated.
        if (fullId == null) return false;
        String id = fullId.toLowerCase(java.util.Locale.ROOT);
        try {
            for (String allowed : VRConfig.COMMON.FIREARMS_ALLOW_EXTRA.get()) {
                if (allowed != null && id.equals(allowed.trim().toLowerCase(java.util.Locale.ROOT))) return false;
            }
            for (String gated : VRConfig.COMMON.FIREARMS_TIER2.get()) {
                // As in denied(), blank entries are skipped, because an empty substring would
                // match every gun.
                if (gated == null || gated.isBlank()) continue;
                if (id.contains(gated.trim().toLowerCase(java.util.Locale.ROOT))) return true;
            }
        } catch (Throwable ignored) { return false; }
        return false;
    }

    // -------------------------------------------------------------------------------
    // Pricing
    // -------------------------------------------------------------------------------

    /**
     * What one gun costs on the ladder: {@code {iron, gold, diamond, money}}, or {@code null} for
     * an item that is not a known gun.
     */
    public static int[] priceOf(Item item) {
        return priceOf(item, null);
    }

    /** Same, classifying a TACZ gun by its gun id rather than by the bare gun item id. */
    public static int[] priceOf(Item item, ResourceLocation taczGunId) {
        // Returns null for an item with no registry key, and for any item that is neither a TACZ
        // gun nor a listed Warium gun.
        if (item == null) return null;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
        if (key == null) return null;
        boolean tacz = TaczBridge.isGun(item);
        boolean warium = "crusty_chunks".equals(key.m_135827_()) && WARIUM_GUNS.containsKey(key.m_135815_());
        if (!tacz && !warium) return null;
        // A TACZ gun is classed by its gun id path when one is given. Otherwise the bare item path
        // is used. For example, gun id tacz:glock_17 prices as a SIDEARM: {iron cost, 0, 0, money
        // cost}.
        Cls c = classify((tacz && taczGunId != null ? taczGunId : key).m_135815_());
        return new int[]{iron(c), gold(c), diamond(c), money(c)};
    }

    /**
     * Each per-unit config cost is multiplied by the class factor. A factor of 0 drops that
     * material from ladderBill.
     */
    private static int iron(Cls c) { return VRConfig.COMMON.FIREARM_COST_IRON.get() * c.iron; }
    private static int gold(Cls c) { return VRConfig.COMMON.FIREARM_COST_GOLD.get() * c.gold; }
    private static int diamond(Cls c) { return VRConfig.COMMON.FIREARM_COST_DIAMOND.get() * c.diamond; }
    private static int money(Cls c) { return VRConfig.COMMON.FIREARM_COST_MONEY.get() * c.mult; }

    /** What the village can spend and the cheapest bill in the pool, for the cannot-afford note. */
    private static String purse(ServerLevel level, VillageFaction f, List<Candidate> pool) {
        // Iron is reported ignoring the firearm reserve, matching how canAfford and pay check
        // iron.
        StringBuilder sb = new StringBuilder("have ")
                .append(VillageEquipmentStock.spendableIgnoringFirearmReserve(f, "iron_ingot")).append(" iron_ingot, ")
                .append(VillageEquipmentStock.spendable(f, "gold_ingot")).append(" gold_ingot, ")
                .append(VillageEquipmentStock.spendable(f, "minecraft:diamond")).append(" diamond");
        Candidate cheapest = null;
        Map<String, Integer> cheapestBill = null;
        int bestWeight = Integer.MAX_VALUE;
        for (Candidate c : pool) {
            Map<String, Integer> bill = billFor(level, c);
            int weight = 0;
            // The weight is the plain sum of all counts, whatever the material. For example, {2
            // iron, 1 gold} weighs 3 and beats {4 iron, 2 gold, 1 diamond} at 7.
            for (int n : bill.values()) weight += n;
            if (weight < bestWeight) { bestWeight = weight; cheapest = c; cheapestBill = bill; }
        }
        // An empty bill, such as a class whose costs are all configured to zero, adds no
        // "cheapest" part.
        if (cheapest != null && cheapestBill != null && !cheapestBill.isEmpty()) {
            sb.append("; cheapest is ").append(cheapest.label).append(" at ");
            boolean first = true;
            for (Map.Entry<String, Integer> e : cheapestBill.entrySet()) {
                if (!first) sb.append(" + ");
                sb.append(e.getValue()).append(' ').append(e.getKey());
                first = false;
            }
        }
        return sb + "; raw ore is NOT spendable - "
                + "the forge must smelt it, and the forge burns coal";
    }

    /**
     * The material bill for one gun: its recipe price when recipe pricing is on and yields a
     * material-only price, otherwise the ladder bill of its class.
     */
    private static Map<String, Integer> billFor(ServerLevel level, Candidate c) {
        // Recipe pricing is used only with a level, and only when the price is not refused, has no
        // money part and lists materials. Any other result falls back to the class ladder.
        if (c != null && level != null && recipePricing()) {
            ItemPrice price = ArmoryPricing.arsenalRecipePrice(level, c.wariumItem, c.taczGun);
            if (price != null && !price.isRefused() && price.money() <= 0 && !price.materials().isEmpty()) {
                return price.materials();
            }
        }
        // A null candidate is billed as a sidearm.
        return ladderBill(c == null ? Cls.SIDEARM : c.cls);
    }

    private static Map<String, Integer> ladderBill(Cls c) {
        // Insertion order keeps iron, gold, diamond in that order for the purse message. Zero-cost
        // materials are left out, so a sidearm's bill holds only iron.
        Map<String, Integer> bill = new LinkedHashMap<>();
        if (iron(c) > 0) bill.put("iron_ingot", iron(c));
        if (gold(c) > 0) bill.put("gold_ingot", gold(c));
        if (diamond(c) > 0) bill.put("minecraft:diamond", diamond(c));
        return bill;
    }

    /**
     * Iron in the cheapest bill across all usable guns, or 0 when recipe pricing is off or no
     * world is loaded. Cached until {@link #reset()}.
     */
    public static int cheapestRecipeIron() {
        // A value of -1 means not yet computed. A computed 0, meaning no gun's bill needs iron, is
        // cached like any other result.
        if (!recipePricing()) return 0;
        int known = cheapestRecipeIron;
        if (known >= 0) return known;
        ServerLevel level = overworld();
        // Returning before the assignment below leaves the -1 marker in place, so the next call
        // tries again once a server is running.
        if (level == null) return 0; // not cached
        List<Candidate> pool = new ArrayList<>();
        // The pool here follows only the mod flags. Faction research, the deny list for TACZ and
        // the tier-2 gate play no part.
        if (FirearmModFlags.wariumUsableByAi()) collectWarium(pool);
        if (FirearmModFlags.taczUsableByAi()) TaczBridge.collect(pool);
        int best = 0;
        for (Candidate c : pool) {
            Integer iron = billFor(level, c).get("iron_ingot");
            // Keeps the smallest positive iron count. Bills without iron never lower the result
            // below a gun that does need iron.
            if (iron != null && iron > 0 && (best == 0 || iron < best)) best = iron;
        }
        cheapestRecipeIron = best;
        return best;
    }

    /**
     * volatile makes a value written by one thread visible to the next reader on any thread. The
     * -1 marker means not computed.
     */
    private static volatile int cheapestRecipeIron = -1;
    /**
     * Ammo count given with each new gun. Each stack goes into inventory slot 6 or the first empty
     * slot after it.
     */
    private static final int SPARE_ROUNDS = 64;
    private static final String MG_TYPE = "mg";

    /** Clear the memoised price. */
    public static void reset() { cheapestRecipeIron = -1; }

    private static ServerLevel overworld() {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // Returns the overworld of the running server, or null when no server exists or the
            // lookup throws.
            return server == null ? null : server.m_129783_();
        } catch (Throwable ignored) { return null; }
    }

    private static boolean recipePricing() {
        // A failing config read turns recipe pricing off, which means ladder bills are used.
        try { return VRConfig.COMMON.FIREARM_RECIPE_PRICING.get(); } catch (Throwable ignored) { return false; }
    }

    private static boolean canAfford(ServerLevel level, VillageFaction f, Candidate c) {
        // Every material in the bill must be covered. The first shortfall rejects the candidate.
        for (Map.Entry<String, Integer> e : billFor(level, c).entrySet()) {
            if (!VillageEquipmentStock.canAffordIgnoringFirearmReserve(f, e.getKey(), e.getValue())) return false;
        }
        return true;
    }

    private static boolean pay(ServerLevel level, VillageFaction f, Candidate c) {
        Map<String, Integer> bill = billFor(level, c);
        // The whole bill is checked before anything is spent, so a shortage in the second material
        // does not leave the first one already deducted.
        for (Map.Entry<String, Integer> e : bill.entrySet()) {
            if (!VillageEquipmentStock.canAffordIgnoringFirearmReserve(f, e.getKey(), e.getValue())) return false;
        }
        // Payment uses the same billFor result as the check above it, so the checked and the spent
        // amounts match.
        for (Map.Entry<String, Integer> e : bill.entrySet()) VillageEquipmentStock.spendIgnoringFirearmReserve(level, f, e.getKey(), e.getValue());
        return true;
    }

    // -------------------------------------------------------------------------------
    // Candidates
    // -------------------------------------------------------------------------------

    static final class Candidate {
        /**
         * The billing class decides the ladder price and the rifle preference in chooseRanked.
         */
        final Cls cls;
        /**
         * For Warium this is the full crusty_chunks id. For TACZ it is the gun id as text.
         */
        final String label;
        private final Item wariumItem;       // non-null for a Warium body
        private final ResourceLocation taczGun; // non-null for a TACZ gun

        private Candidate(Cls cls, String label, Item wariumItem, ResourceLocation taczGun) {
            this.cls = cls;
            this.label = label;
            this.wariumItem = wariumItem;
            this.taczGun = taczGun;
        }

        static Candidate warium(Item item, Cls cls, String label) {
            return new Candidate(cls, label, item, null);
        }

        static Candidate tacz(ResourceLocation gunId, Cls cls) {
            return new Candidate(cls, gunId.toString(), null, gunId);
        }

        /**
         * Warium guns are plain item stacks. TACZ guns are built by TaczBridge from the gun id and
         * may come back empty.
         */
        ItemStack build() {
            if (wariumItem != null) return new ItemStack(wariumItem);
            return TaczBridge.build(taczGun);
        }

        void giveAmmo(AbstractRecruitEntity recruit) {
            if (taczGun != null) {
                // TACZ ammo is built from the gun id and is skipped when TaczBridge returns an
                // empty stack.
                ItemStack ammo = TaczBridge.buildAmmo(taczGun, SPARE_ROUNDS);
                if (!ammo.m_41619_()) putAmmo(recruit.getInventory(), 6, ammo);
                return;
            }
            if (wariumItem == null) return;
            try {
                Item ammo = WariumItems.ammoForGun(wariumItem);
                if (ammo != null) {
                    putAmmo(recruit.getInventory(), 6, new ItemStack(ammo, SPARE_ROUNDS));
                    return;
                }
                // No ammo mapped for this gun: give tier 1-3 ammo in slots 6-8.
                for (int t = 1; t <= 3; t++) {
                    Item tierAmmo = WariumItems.ammoForTier(t);
                    if (tierAmmo != null) putAmmo(recruit.getInventory(), 5 + t, new ItemStack(tierAmmo, SPARE_ROUNDS));
                }
            } catch (Throwable ignored) {}
        }

        /** Puts the ammo into the first empty slot from {@code slot} on, never replacing a carried item. */
        private static void putAmmo(Container inv, int slot, ItemStack ammo) {
            // If no slot from the start index onward is empty, the ammo is not given at all.
            for (int i = slot; i < inv.m_6643_(); i++) {
                if (inv.m_8020_(i).m_41619_()) {
                    inv.m_6836_(i, ammo);
                    return;
                }
            }
        }

        ItemStack ammoStack() {
            // Used for shelf stock rather than for a recruit. It returns one stack of 64 and never
            // falls back to tiered Warium ammo.
            if (taczGun != null) return TaczBridge.buildAmmo(taczGun, 64);
            if (wariumItem == null) return ItemStack.f_41583_;
            try {
                Item ammo = WariumItems.ammoForGun(wariumItem);
                if (ammo != null) return new ItemStack(ammo, 64);
            } catch (Throwable ignored) {}
            return ItemStack.f_41583_;
        }
    }

    /** True when the recruit's main-hand TACZ gun is of the {@code mg} type. */
    public static boolean isSquadAutomatic(AbstractRecruitEntity recruit) {
        if (recruit == null) return false;
        try {
            ResourceLocation gun = TaczBridge.gunIdOf(recruit.m_21205_());
            // The type lookup is case-insensitive. Any throwable, or a hand without a TACZ gun,
            // gives false.
            return gun != null && MG_TYPE.equalsIgnoreCase(TaczAttachments.typeOfGun(gun));
        } catch (Throwable t) { return false; }
    }

    public static void clearAttachmentCache() {
        // The cache is cleared inside TaczAttachments; nothing in this class holds attachment
        // state.
        TaczAttachments.clearCache();
    }

    static void addTacz(List<Candidate> out, ResourceLocation gunId) {
        // TACZ candidates are classed by their gun id path. For example, a gun id path containing
        // "rpg" bills as HEAVY.
        out.add(Candidate.tacz(gunId, classify(gunId.m_135815_())));
    }

    /** A gun an armoury blacksmith can put on a shelf: its billing class and its two stacks. */
    public record Purchasable(String label, Cls cls, ItemStack weapon, ItemStack ammo) {}

    /**
     * Lists every gun the installed mods offer, filtered only by the mod flags and, for Warium,
     * the deny list, with no faction research or tier-2 gate. Guns that throw or build nothing are
     * left out. The ammo stack may be empty.
     */
    public static List<Purchasable> purchasableGuns() {
        List<Candidate> pool = new ArrayList<>();
        if (FirearmModFlags.wariumUsableByAi()) collectWarium(pool);
        if (FirearmModFlags.taczUsableByAi()) TaczBridge.collect(pool);
        List<Purchasable> out = new ArrayList<>();
        for (Candidate c : pool) {
            ItemStack weapon;
            // A build that throws skips only this gun, and the list continues with the rest.
            try { weapon = c.build(); } catch (Throwable t) { continue; }
            if (weapon == null || weapon.m_41619_()) continue;
            out.add(new Purchasable(c.label, c.cls, weapon, c.ammoStack()));
        }
        return out;
    }
}
