/*
 * Holds all battle state as shared statics: active and pending battles, per-pair cooldowns, siege
 * blocks, siege authorisations (each mapping an "attacker|..." key to an end game time) and
 * ordered troop counts. Queries scan ACTIVE and PENDING in order, and each mutator calls markDirty
 * so a caller polling consumeDirty knows the state changed. save writes every collection into one
 * CompoundTag, and load clears everything before rebuilding it from such a tag, recomputing each
 * battle's alive counts rather than reading them. ensureLoaded calls BattleSaveData.get only once,
 * until reset clears the loaded flag.
 */
package com.example.villagerecruits.battles;

import com.example.villagerecruits.data.BattleSaveData;
import com.example.villagerecruits.faction.VillageFaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;

/**
 * Central store of live battles, pending battles, per-pair cooldowns, siege
 * blocks, siege authorisations and ordered troop counts. Plain statics keyed
 * on faction ids / recruit UUIDs.
 */
public final class BattleData {
    private BattleData() {}

    /** Marker tag for units committed to a battle. */
    public static final String TAG_BATTLE = "VR_Battle";

    /**
     * May still hold finished battles. isEngaged and troopsAwayFrom skip those with isOver, but
     * battleOf does not.
     */
    public static final List<Battle> ACTIVE = new ArrayList<>();
    public static final List<PendingBattle> PENDING = new ArrayList<>();

    /** "attacker|defender" -> game-time when the cooldown ends. */
    private static final Map<String, Long> COOLDOWN = new HashMap<>();
    /** "attacker|centerKey" (defender centre) -> game-time until which
     *  sieging is blocked. */
    private static final Map<String, Long> SIEGE_BLOCK = new HashMap<>();
    /**
     * "attacker|centerKey" (defender centre) -> game-time until which a siege
     * on that centre is authorised.
     */
    private static final Map<String, Long> SIEGE_AUTH = new HashMap<>();

    /** True while the faction is committed to ANY phase of a battle. */
    public static boolean isEngaged(String factionId) {
        for (Battle b : ACTIVE) {
            // A finished battle left in ACTIVE no longer commits its factions.
            if (b.isOver()) continue;
            if (b.attackerFactionId.equals(factionId) || b.defenderFactionId.equals(factionId)) return true;
            // A faction fighting as an independent army in this battle is
            // committed to it too.
            if (b.independentArmies.containsKey(factionId)) return true;
        }
        // Pending battles count as well, so a faction stays engaged between scheduling a battle
        // and its start.
        for (PendingBattle p : PENDING) {
            if (p.involves(factionId)) return true;
        }
        return false;
    }

    /** The active battle a specific recruit is committed to, or null. */
    public static Battle battleOf(UUID recruitId) {
        // Returns the first match in list order, including battles that are already over. It
        // checks both sides, then every independent army roster, and returns null if the recruit
        // is in none of them.
        for (Battle b : ACTIVE) {
            if (b.attackers.contains(recruitId) || b.defenders.contains(recruitId)) return b;
            for (AbstractBattleArmy army : b.independentArmies.values()) {
                if (army.roster.contains(recruitId)) return b;
            }
        }
        return null;
    }

    /**
     * Units the {@code factionId} has dispatched from the base held at
     * {@code center}, currently alive in an unfinished battle. Only counts
     * battles where {@code factionId} is the attacker or defender side from
     * that base.
     */
    public static int troopsAwayFrom(String factionId, BlockPos center) {
        if (factionId == null || center == null) return 0;
        // Bases are compared by centerKey rather than by BlockPos equality.
        long key = VillageFaction.centerKey(center);
        int n = 0;
        for (Battle b : ACTIVE) {
            if (b.isOver()) continue;
            // If the faction matches both the attacker and the defender side from this base, both
            // alive counts are added.
            if (factionId.equals(b.attackerFactionId)
                && b.attackerCenter != null && VillageFaction.centerKey(b.attackerCenter) == key) {
                // Negative alive counts are clamped so that one battle cannot lower the total.
                n += Math.max(0, b.attackersAlive);
            }
            if (factionId.equals(b.defenderFactionId)
                && b.defenderCenter != null && VillageFaction.centerKey(b.defenderCenter) == key) {
                n += Math.max(0, b.defendersAlive);
            }
        }
        return n;
    }

    /** Records a soldier's death against their battle's ledger. */
    public static void noteFallen(UUID recruitId) {
        Battle b = battleOf(recruitId);
        // fallen is a Set, so add returns false for a recruit already recorded, and a repeated
        // death report changes nothing and marks nothing dirty.
        if (b != null && b.fallen.add(recruitId)) markDirty();
    }

    /**
     * The key is ordered: pair("A","B") is "A|B", so a cooldown from A against B does not stop B
     * attacking A.
     */
    private static String pair(String a, String b) { return a + "|" + b; }

    public static boolean onCooldown(String attacker, String defender, long now) {
        Long until = COOLDOWN.get(pair(attacker, defender));
        // The comparison is strict, so with until 1200 the cooldown holds at tick 1199 and is over
        // at tick 1200.
        return until != null && now < until;
    }

    /** Remaining cooldown ticks for the pair (0 = ready). */
    public static long cooldownLeft(String attacker, String defender, long now) {
        Long until = COOLDOWN.get(pair(attacker, defender));
        // Example: with until 1200 and now 1000 this returns 200, and from tick 1200 on it returns
        // 0.
        return (until != null && now < until) ? until - now : 0L;
    }

    /** Remaining siege-block ticks for the pair at that defender (0 = none). */
    public static long siegeBlockLeft(String attacker, BlockPos defenderCenter, long now) {
        Long until = SIEGE_BLOCK.get(siegeKey(attacker, defenderCenter));
        // Same rule as cooldownLeft, looked up by the attacker and the defender centre's key.
        return (until != null && now < until) ? until - now : 0L;
    }

    /**
     * Overwrites any stored end time, even a later one. authorizeSiege, by contrast, only ever
     * extends.
     */
    public static void setCooldown(String attacker, String defender, long until) {
        COOLDOWN.put(pair(attacker, defender), until);
        markDirty();
    }

    public static boolean siegeBlocked(String attacker, BlockPos defenderCenter, long now) {
        Long until = SIEGE_BLOCK.get(siegeKey(attacker, defenderCenter));
        return until != null && now < until;
    }

    /**
     * Also overwrites unconditionally, so a shorter block replaces a longer one.
     */
    public static void blockSiege(String attacker, BlockPos defenderCenter, long until) {
        SIEGE_BLOCK.put(siegeKey(attacker, defenderCenter), until);
        markDirty();
    }

    private static String siegeKey(String attacker, BlockPos center) {
        // One key format is shared by SIEGE_BLOCK, SIEGE_AUTH and ORDERED_TROOPS, so the same
        // attacker and centre address all three maps.
        return attacker + "|" + VillageFaction.centerKey(center);
    }

    /**
     * Remembers how many troops an attacker ordered against this defender.
     * Ignored for null arguments or a non-positive count.
     */
    public static void rememberOrderedTroops(String attacker, BlockPos defenderCenter, int troops) {
        if (attacker == null || defenderCenter == null || troops <= 0) return;
        // Replaces any earlier count for the same attacker and centre.
        ORDERED_TROOPS.put(siegeKey(attacker, defenderCenter), troops);
        markDirty();
    }

    /**
     * The ordered troop count against this defender, removing it. Returns 0
     * when none was ordered.
     */
    public static int takeOrderedTroops(String attacker, BlockPos defenderCenter) {
        if (attacker == null || defenderCenter == null) return 0;
        // Removing the entry makes the count one-shot: a second take for the same pair returns 0
        // until it is remembered again.
        Integer n = ORDERED_TROOPS.remove(siegeKey(attacker, defenderCenter));
        if (n != null) markDirty();
        return n == null ? 0 : n;
    }

    /** Whether a siege on this defender is authorised at {@code now}. */
    public static boolean siegeAuthorized(String attacker, BlockPos defenderCenter, long now) {
        if (attacker == null || defenderCenter == null) return false;
        Long until = SIEGE_AUTH.get(siegeKey(attacker, defenderCenter));
        return until != null && now < until;
    }

    /** Authorises a siege on this defender for {@code until} (game ticks),
     *  or extends an existing authorisation. */
    public static void authorizeSiege(String attacker, BlockPos defenderCenter, long until) {
        if (attacker == null || defenderCenter == null) return;
        String key = siegeKey(attacker, defenderCenter);
        Long prev = SIEGE_AUTH.get(key);
        // Only lengthens the authorisation. If prev is 500 and until is 400, nothing is stored and
        // dirty is not set.
        if (prev == null || prev < until) {
            SIEGE_AUTH.put(key, until);
            markDirty();
        }
    }

    /** Every standing siege authorisation as {@code "key -> secondsLeft"}
     *  strings, pruning expired entries. */
    public static java.util.List<String> authSummary(long now) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Drops entries that have already expired. An entry ending exactly at now is dropped too,
        // matching the strict now < until test in siegeAuthorized.
        SIEGE_AUTH.entrySet().removeIf(entry -> entry.getValue() <= now);
        for (Map.Entry<String, Long> e : SIEGE_AUTH.entrySet()) {
            // Converts ticks to seconds at 20 ticks per second, using truncating division, so 45
            // ticks left prints as "2s".
            out.add(e.getKey() + " -> " + (e.getValue() - now) / 20 + "s");
        }
        return out;
    }

    /** Remaining ticks of a standing siege authorisation (0 = none). */
    public static long siegeAuthRemaining(String attacker, BlockPos defenderCenter, long now) {
        if (attacker == null || defenderCenter == null) return 0L;
        Long until = SIEGE_AUTH.get(siegeKey(attacker, defenderCenter));
        // Never negative: an expired entry that is still stored reports 0, the same as no entry.
        return until == null ? 0L : Math.max(0L, until - now);
    }

    /** Clears all battle state. */
    public static void reset() {
        // Clears every collection, including ORDERED_TROOPS, which is declared below. That is
        // fine, because static fields are initialised before any of these methods can run.
        ACTIVE.clear();
        PENDING.clear();
        COOLDOWN.clear();
        SIEGE_BLOCK.clear();
        SIEGE_AUTH.clear();
        ORDERED_TROOPS.clear();
        // Clearing dirty drops any unsaved change. Clearing loaded lets the next ensureLoaded call
        // BattleSaveData.get again.
        dirty = false;
        loaded = false;
    }

    /** Ordered troop counts, keyed like siege blocks. */
    private static final Map<String, Integer> ORDERED_TROOPS = new HashMap<>();

    // -------------------------------------------------------------------------
    // Persistence. All state is written to and read from BattleSaveData's tag;
    // a dirty flag tracks whether anything changed since the last check.
    // -------------------------------------------------------------------------

    private static boolean dirty;
    /**
     * Guards ensureLoaded. Only reset sets it back to false.
     */
    private static boolean loaded;

    public static void markDirty() { dirty = true; }

    /** True once after the data changes, then clears the flag. */
    public static boolean consumeDirty() {
        // Read-and-clear: of two calls after one change, only the first returns true.
        boolean was = dirty;
        dirty = false;
        return was;
    }

    /** Loads BattleSaveData once for the given level. */
    public static void ensureLoaded(ServerLevel level) {
        if (loaded || level == null) return;
        // The flag is set before the get call, so a repeated call returns early and does not call
        // get again.
        loaded = true;
        BattleSaveData.get(level);
    }

    public static void save(CompoundTag tag) {
        ListTag battles = new ListTag();
        // Only unfinished, non-null battles are written, so a finished battle is gone after a
        // reload.
        for (Battle b : ACTIVE) {
            if (b != null && !b.isOver()) battles.add(writeBattle(b));
        }
        tag.m_128365_("Battles", battles);
        ListTag pending = new ListTag();
        for (PendingBattle p : PENDING) {
            // Null entries in PENDING are skipped instead of being written.
            if (p == null) continue;
            CompoundTag t = new CompoundTag();
            t.m_128359_("Kind", p.kind.name());
            t.m_128359_("Att", p.attackerFactionId);
            t.m_128359_("Def", p.defenderFactionId);
            // Null positions are written as absent keys, and getPos turns an absent key back into
            // null on load.
            putPos(t, "AttC", p.attackerCenter);
            putPos(t, "DefC", p.defenderCenter);
            putPos(t, "Site", p.site);
            t.m_128356_("Ready", p.readyAt);
            t.m_128356_("GiveUp", p.giveUpAt);
            pending.add(t);
        }
        tag.m_128365_("Pending", pending);
        // Each of the three timed maps is written as its own compound of key to end tick.
        putLongMap(tag, "Cooldown", COOLDOWN);
        putLongMap(tag, "SiegeBlock", SIEGE_BLOCK);
        putLongMap(tag, "SiegeAuth", SIEGE_AUTH);
        CompoundTag orders = new CompoundTag();
        for (Map.Entry<String, Integer> e : ORDERED_TROOPS.entrySet()) orders.m_128405_(e.getKey(), e.getValue());
        tag.m_128365_("Ordered", orders);
    }

    public static void load(CompoundTag tag) {
        // Clearing first makes a load replace the current state rather than merge into it.
        ACTIVE.clear();
        PENDING.clear();
        COOLDOWN.clear();
        SIEGE_BLOCK.clear();
        SIEGE_AUTH.clear();
        ORDERED_TROOPS.clear();
        ListTag battles = tag.m_128437_("Battles", 10);
        for (int i = 0; i < battles.size(); i++) {
            Battle b = readBattle(battles.m_128728_(i));
            if (b != null) ACTIVE.add(b);
        }
        ListTag pending = tag.m_128437_("Pending", 10);
        for (int i = 0; i < pending.size(); i++) {
            CompoundTag t = pending.m_128728_(i);
            try {
                // An unknown Kind name makes valueOf throw IllegalArgumentException. Only that
                // pending entry is skipped, and the rest still load.
                PENDING.add(new PendingBattle(BattleKind.valueOf(t.m_128461_("Kind")),
                        t.m_128461_("Att"), getPos(t, "AttC"), t.m_128461_("Def"), getPos(t, "DefC"),
                        getPos(t, "Site"), t.m_128454_("Ready"), t.m_128454_("GiveUp")));
            } catch (Throwable ignored) {}
        }
        getLongMap(tag, "Cooldown", COOLDOWN);
        getLongMap(tag, "SiegeBlock", SIEGE_BLOCK);
        getLongMap(tag, "SiegeAuth", SIEGE_AUTH);
        CompoundTag orders = tag.m_128469_("Ordered");
        // Each stored key is copied back as a troop count.
        for (String k : orders.m_128431_()) ORDERED_TROOPS.put(k, orders.m_128451_(k));
    }

    /**
     * Optional pieces (army ids, interveners, abstract-mode fields, combatant, vehicle and army
     * lists) are written only when set or non-empty. readBattle leaves them at their defaults when
     * absent.
     */
    private static CompoundTag writeBattle(Battle b) {
        CompoundTag t = new CompoundTag();
        t.m_128362_("Id", b.id);
        t.m_128359_("Kind", b.kind.name());
        t.m_128359_("Att", b.attackerFactionId);
        t.m_128359_("Def", b.defenderFactionId);
        putPos(t, "Site", b.site);
        putPos(t, "AttC", b.attackerCenter);
        putPos(t, "DefC", b.defenderCenter);
        t.m_128356_("Started", b.startedAt);
        t.m_128356_("CombatBegins", b.combatBeginsAt);
        t.m_128356_("Deadline", b.deadline);
        if (b.attackerArmyId != null) t.m_128362_("AttackerArmy", b.attackerArmyId);
        if (b.defenderArmyId != null) t.m_128362_("DefenderArmy", b.defenderArmyId);
        if (!b.interveners.isEmpty()) {
            ListTag iv = new ListTag();
            for (String f : b.interveners) iv.add(StringTag.m_129297_(f));
            t.m_128365_("Interveners", iv);
        }
        t.m_128405_("AttStart", b.attackerStart);
        t.m_128405_("DefStart", b.defenderStart);
        t.m_128365_("Attackers", uuids(b.attackers));
        t.m_128365_("Defenders", uuids(b.defenders));
        // The abstract-mode fields are written only while abstractMode is on.
        if (b.abstractMode) {
            t.m_128379_("Abstract", true);
            t.m_128356_("AbstractTick", b.abstractLastTick);
            t.m_128379_("AttFrontBroken", b.attackerFrontBroken);
            t.m_128379_("DefFrontBroken", b.defenderFrontBroken);
        }
        // Both combatant lists are written together if either one is non-empty.
        if (!b.abstractAttackers.isEmpty() || !b.abstractDefenders.isEmpty()) {
            t.m_128365_("AbstractAttackers", combatants(b.abstractAttackers));
            t.m_128365_("AbstractDefenders", combatants(b.abstractDefenders));
        }
        if (!b.abstractAttackerVehicles.isEmpty()) {
            t.m_128365_("AbstractAttackerVehicles", vehicles(b.abstractAttackerVehicles));
        }
        if (!b.abstractDefenderVehicles.isEmpty()) {
            t.m_128365_("AbstractDefenderVehicles", vehicles(b.abstractDefenderVehicles));
        }
        if (!b.independentArmies.isEmpty()) {
            ListTag armies = new ListTag();
            for (AbstractBattleArmy army : b.independentArmies.values()) armies.add(army.save());
            t.m_128365_("IndependentArmies", armies);
        }
        // The fallen and withdrawn sets are copied into lists because uuids takes a List.
        t.m_128365_("Fallen", uuids(new ArrayList<>(b.fallen)));
        t.m_128365_("Withdrawn", uuids(new ArrayList<>(b.withdrawn)));
        return t;
    }

    /**
     * Any exception while reading drops the whole battle: it returns null and load leaves it out
     * of ACTIVE.
     */
    private static Battle readBattle(CompoundTag t) {
        try {
            // The constructor gets the id, kind, factions, site, centres, start and deadline.
            // Everything else is filled in afterwards.
            Battle b = new Battle(t.m_128342_("Id"), BattleKind.valueOf(t.m_128461_("Kind")),
                    t.m_128461_("Att"), t.m_128461_("Def"), getPos(t, "Site"),
                    getPos(t, "AttC"), getPos(t, "DefC"), t.m_128454_("Started"), t.m_128454_("Deadline"));
            // Saves without "CombatBegins" default to the battle's start time.
            b.combatBeginsAt = t.m_128441_("CombatBegins") ? t.m_128454_("CombatBegins") : b.startedAt;
            // Army ids are assigned only when present, so they stay null otherwise.
            if (t.m_128403_("AttackerArmy")) b.attackerArmyId = t.m_128342_("AttackerArmy");
            if (t.m_128403_("DefenderArmy")) b.defenderArmyId = t.m_128342_("DefenderArmy");
            ListTag iv = t.m_128437_("Interveners", 8);
            for (int i = 0; i < iv.size(); i++) b.interveners.add(iv.m_128778_(i));
            b.attackerStart = t.m_128451_("AttStart");
            b.defenderStart = t.m_128451_("DefStart");
            readUuids(t, "Attackers", b.attackers);
            readUuids(t, "Defenders", b.defenders);
            // The abstract fields are read whether or not they were written.
            b.abstractMode = t.m_128471_("Abstract");
            b.abstractLastTick = t.m_128454_("AbstractTick");
            b.attackerFrontBroken = t.m_128471_("AttFrontBroken");
            b.defenderFrontBroken = t.m_128471_("DefFrontBroken");
            readCombatants(t, "AbstractAttackers", b.abstractAttackers);
            readCombatants(t, "AbstractDefenders", b.abstractDefenders);
            readVehicles(t, "AbstractAttackerVehicles", b.abstractAttackerVehicles);
            readVehicles(t, "AbstractDefenderVehicles", b.abstractDefenderVehicles);
            ListTag armies = t.m_128437_("IndependentArmies", 10);
            for (int i = 0; i < armies.size(); i++) {
                AbstractBattleArmy army = AbstractBattleArmy.load(armies.m_128728_(i));
                // Independent armies are keyed by factionId, so a later saved army of the same
                // faction replaces an earlier one.
                if (army != null) b.independentArmies.put(army.factionId, army);
            }
            List<UUID> fallen = new ArrayList<>();
            readUuids(t, "Fallen", fallen);
            b.fallen.addAll(fallen);
            List<UUID> withdrawn = new ArrayList<>();
            readUuids(t, "Withdrawn", withdrawn);
            b.withdrawn.addAll(withdrawn);
            // Alive counts are not saved but derived. In live mode, with 10 attackers, 3 fallen
            // and 2 withdrawn, attackersAlive is 10 − 3 − 2 = 5, clamped to at least 0. In
            // abstract mode the count comes from the simulator's active combatants.
            b.attackersAlive = b.abstractMode
                    ? AbstractBattleSimulator.activeCount(b.abstractAttackers)
                    : Math.max(0, b.attackers.size() - countIn(b.fallen, b.attackers) - countIn(b.withdrawn, b.attackers));
            // Same derivation for the defender side.
            b.defendersAlive = b.abstractMode
                    ? AbstractBattleSimulator.activeCount(b.abstractDefenders)
                    : Math.max(0, b.defenders.size() - countIn(b.fallen, b.defenders) - countIn(b.withdrawn, b.defenders));
            return b;
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Called with both the fallen and the withdrawn set. It counts the side's ids that the given
     * set contains.
     */
    private static int countIn(Set<UUID> fallen, List<UUID> side) {
        int n = 0;
        for (UUID u : side) if (fallen.contains(u)) n++;
        return n;
    }

    private static ListTag uuids(List<UUID> ids) {
        ListTag out = new ListTag();
        for (UUID u : ids) {
            CompoundTag t = new CompoundTag();
            // Each id is wrapped in its own compound under "U", which readUuids reads back in the
            // same order.
            t.m_128362_("U", u);
            out.add(t);
        }
        return out;
    }

    private static ListTag combatants(List<AbstractBattleCombatant> soldiers) {
        ListTag out = new ListTag();
        for (AbstractBattleCombatant soldier : soldiers) {
            // Null combatants are skipped on write, and any entry whose load returns null is
            // skipped on read.
            if (soldier != null) out.add(soldier.save());
        }
        return out;
    }

    private static void readCombatants(CompoundTag t, String key, List<AbstractBattleCombatant> into) {
        ListTag list = t.m_128437_(key, 10);
        for (int i = 0; i < list.size(); i++) {
            AbstractBattleCombatant soldier = AbstractBattleCombatant.load(list.m_128728_(i));
            // A combatant whose load returns null is left out, so the list can come back shorter
            // than it was saved.
            if (soldier != null) into.add(soldier);
        }
    }

    private static ListTag vehicles(List<AbstractBattleVehicle> vehicles) {
        ListTag out = new ListTag();
        for (AbstractBattleVehicle vehicle : vehicles) {
            // Null vehicles are skipped on write, mirroring combatants.
            if (vehicle != null) out.add(vehicle.save());
        }
        return out;
    }

    private static void readVehicles(CompoundTag t, String key, List<AbstractBattleVehicle> into) {
        ListTag list = t.m_128437_(key, 10);
        for (int i = 0; i < list.size(); i++) {
            AbstractBattleVehicle vehicle = AbstractBattleVehicle.load(list.m_128728_(i));
            // Vehicles whose load returns null are dropped.
            if (vehicle != null) into.add(vehicle);
        }
    }

    private static void readUuids(CompoundTag t, String key, List<UUID> into) {
        ListTag l = t.m_128437_(key, 10);
        // Appends to into without clearing it, so into should start empty, as it does for a
        // freshly built Battle.
        for (int i = 0; i < l.size(); i++) into.add(l.m_128728_(i).m_128342_("U"));
    }

    private static void putPos(CompoundTag t, String key, BlockPos pos) {
        // Writes nothing for a null position, which getPos reads back as null.
        if (pos != null) t.m_128356_(key, pos.m_121878_());
    }
    private static BlockPos getPos(CompoundTag t, String key) {
        return t.m_128441_(key) ? BlockPos.m_122022_(t.m_128454_(key)) : null;
    }
    private static void putLongMap(CompoundTag tag, String key, Map<String, Long> map) {
        CompoundTag t = new CompoundTag();
        // Every entry is written, expired or not. Expired ones stay harmless because every lookup
        // tests now < until.
        for (Map.Entry<String, Long> e : map.entrySet()) t.m_128356_(e.getKey(), e.getValue());
        tag.m_128365_(key, t);
    }
    private static void getLongMap(CompoundTag tag, String key, Map<String, Long> into) {
        CompoundTag t = tag.m_128469_(key);
        // Adds into the given map without clearing it. load clears each map before calling this.
        for (String k : t.m_128431_()) into.put(k, t.m_128454_(k));
    }
}
