/*
 * Holds the merchant economy's saved state in four static maps: merchant slot records per village
 * centre key, emeralds waiting per centre, shop settings per faction id, and emerald floors per
 * merchant UUID. Getters read a missing entry as its default. Setters create a faction's Shop on
 * demand and then flag MerchantSaveData dirty so the level saves it. Every public method that
 * reads or writes the maps is synchronized on the class. save writes all four maps into one tag,
 * and load first clears them and then rebuilds them from such a tag.
 */
package com.example.villagerecruits.economy.merchant;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.MerchantSaveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;

/**
 * The merchants' state, saved through {@link MerchantSaveData}: which village
 * centre owns which merchant (one record per category) with its respawn timer,
 * the emeralds waiting to be banked per centre, and each faction's shop
 * settings (buy/sell lines, prices, caps, reserves, extra resources, recruit
 * tax, auto-sell switches and sell thresholds, production orders, the emerald
 * floor of each merchant). A setting never written reads as its default: buying
 * on at the player default price, shop closed, no cap, no reserve, auto-sell off,
 * no orders, a tax of half the patrol base price.
 */
public final class MerchantData {
    private MerchantData() {}

    /** What a merchant trades. */
    public enum Cat { MIXED, BUILD, WEAPON }

    /** One merchant slot of a centre. */
    public static final class Rec {
        public UUID uuid;
        public Cat cat;
        /** Game time the merchant was found missing; 0 while alive. */
        public long deadSince;

        public Rec(UUID uuid, Cat cat, long deadSince) {
            this.uuid = uuid;
            this.cat = cat;
            this.deadSince = deadSince;
        }
    }

    /** A faction's shop settings, per resource key. */
    private static final class Shop {
        /**
         * Buying is on by default, so only the keys switched off are stored; a missing shop or a
         * key not listed both read as buying.
         */
        final Set<String> buyDisabled = new HashSet<>();
        /**
         * Selling is off by default, so this holds only the keys switched on.
         */
        final Set<String> shopEnabled = new HashSet<>();
        final Map<String, Integer> buyCap = new HashMap<>();
        final Map<String, Integer> price = new HashMap<>();
        final Map<String, Integer> sellPrice = new HashMap<>();
        final Map<String, Integer> reserve = new HashMap<>();
        /**
         * Insertion-ordered, so extraResources returns keys in the order they were added.
         */
        final Set<String> extra = new LinkedHashSet<>();
        final Map<String, Integer> recruitTax = new HashMap<>();
        final Set<String> autoSell = new HashSet<>();
        final Map<String, Integer> sellThreshold = new HashMap<>();
        /**
         * Item id to the stock to keep, in insertion order; save writes it as a list so that order
         * survives a reload.
         */
        final Map<String, Integer> order = new LinkedHashMap<>();
    }

    /**
     * Village centre key to its merchant slots; an entry exists once records touches the key, even
     * if its list stays empty.
     */
    private static final Map<Long, List<Rec>> RECORDS = new HashMap<>();
    /**
     * Centre key to emeralds waiting to be banked; only positive amounts are kept, since adding
     * ignores zero or less and taking removes the entry when it would reach zero or below.
     */
    private static final Map<Long, Integer> PENDING = new HashMap<>();
    /**
     * Faction id to its settings; a faction with no entry reads every default.
     */
    private static final Map<String, Shop> SHOPS = new HashMap<>();
    /**
     * Keyed by merchant UUID rather than by faction, so each merchant keeps its own floor.
     */
    private static final Map<UUID, Integer> EMERALD_FLOOR = new HashMap<>();

    // ----- records ---------------------------------------------------------------------------

    /** The centre's records, created on first touch (mutable). */
    public static synchronized List<Rec> records(long centerKey) {
        // The returned list is the stored one, so a caller's additions and removals change the
        // records directly.
        return RECORDS.computeIfAbsent(centerKey, k -> new ArrayList<>());
    }

    /** The centre's records, or null when it has none. */
    public static synchronized List<Rec> recordsIfPresent(long centerKey) {
        return RECORDS.get(centerKey);
    }

    public static synchronized Rec recordByUuid(UUID uuid) {
        if (uuid == null) return null;
        // Scans every centre's slots in turn and returns the first record whose UUID matches.
        for (List<Rec> recs : RECORDS.values())
            for (Rec r : recs) if (uuid.equals(r.uuid)) return r;
        return null;
    }

    /** The centre a merchant belongs to, or 0 when no record names it. */
    public static synchronized long centerOf(UUID uuid) {
        if (uuid == null) return 0L;
        for (Map.Entry<Long, List<Rec>> e : RECORDS.entrySet())
            for (Rec r : e.getValue()) if (uuid.equals(r.uuid)) return e.getKey();
        return 0L;
    }

    /** Forgets a centre's records and its pending emeralds. */
    public static synchronized void removeCenter(ServerLevel level, long centerKey) {
        // The |= assignment does not short-circuit, so both maps are cleared; the save is flagged
        // only if either map held the key.
        boolean changed = RECORDS.remove(centerKey) != null;
        changed |= PENDING.remove(centerKey) != null;
        if (changed) markDirty(level);
    }

    // ----- pending emeralds ------------------------------------------------------------------

    public static synchronized int pendingEmeralds(long centerKey) {
        return PENDING.getOrDefault(centerKey, 0);
    }

    public static synchronized void addPendingEmeralds(ServerLevel level, long centerKey, int amount) {
        if (amount <= 0) return;
        // Adds onto any existing amount, or stores the amount for a new centre.
        PENDING.merge(centerKey, amount, Integer::sum);
        markDirty(level);
    }

    public static synchronized void takePendingEmeralds(ServerLevel level, long centerKey, int amount) {
        if (amount <= 0) return;
        // Taking more than is pending clears the entry instead of going negative: with 5 pending,
        // taking 7 leaves -2, so the key is removed and reads 0; taking 3 stores 2.
        int left = pendingEmeralds(centerKey) - amount;
        if (left > 0) PENDING.put(centerKey, left);
        else PENDING.remove(centerKey);
        markDirty(level);
    }

    // ----- shop settings ---------------------------------------------------------------------

    private static Shop shop(String factionId) {
        // Not synchronized itself, but only called from synchronized methods; it never creates a
        // Shop, so reads leave SHOPS unchanged.
        return factionId == null ? null : SHOPS.get(factionId);
    }

    public static synchronized boolean buyEnabled(String factionId, String key) {
        Shop s = shop(factionId);
        return s == null || !s.buyDisabled.contains(key);
    }

    /** The stock at which a player village stops buying; 0 = no cap. */
    public static synchronized int buyCapFor(String factionId, String key) {
        Shop s = shop(factionId);
        return s == null ? 0 : s.buyCap.getOrDefault(key, 0);
    }

    /** Units a player village buys per emerald: its set price, else the configured player default. */
    public static synchronized int priceFor(ServerLevel level, String factionId, String key) {
        Shop s = shop(factionId);
        Integer set = s == null ? null : s.price.get(key);
        // A stored price is always positive, because setPrice removes zero or less, so any value
        // found here wins over the config default.
        return set != null ? set : VRConfig.COMMON.MERCHANT_PLAYER_DEFAULT_UNITS_PER_EMERALD.get();
    }

    public static synchronized boolean shopEnabled(String factionId, String key) {
        Shop s = shop(factionId);
        return s != null && s.shopEnabled.contains(key);
    }

    /** Units a player village sells per emerald: its set sell price, else its buy price. */
    public static synchronized int sellPriceFor(ServerLevel level, String factionId, String key) {
        Shop s = shop(factionId);
        Integer set = s == null ? null : s.sellPrice.get(key);
        // Falls back through two levels: with no sell price the buy price is used, and with no buy
        // price the config default is used; a buy price of 8 and no sell price gives 8 units per
        // emerald.
        return set != null ? set : priceFor(level, factionId, key);
    }

    /** Stock of a key the faction keeps back from spending and selling. */
    public static synchronized int reserveFor(String factionId, String key) {
        Shop s = shop(factionId);
        // A negative stored value reads as 0.
        return s == null ? 0 : Math.max(0, s.reserve.getOrDefault(key, 0));
    }

    /** Resource keys the faction trades on top of the built-in list. */
    public static synchronized Set<String> extraResources(String factionId) {
        Shop s = shop(factionId);
        // Returns a copy, so changing the result leaves the stored set alone; with no shop it
        // returns an immutable empty set.
        return s == null ? Set.of() : new LinkedHashSet<>(s.extra);
    }

    /** Tax a non-leader pays the village on hiring this recruit option, capped by {@code RECRUIT_TAX_MAX}. */
    public static synchronized int recruitTaxFor(String factionId, String optionId) {
        Shop s = shop(factionId);
        Integer set = s == null ? null : s.recruitTax.get(optionId);
        // An explicit tax, even 0, wins; otherwise the tax is half the patrol base, with a
        // negative base treated as 0 and integer division, so a base of 25 gives 12.
        int tax = set != null ? set : Math.max(0, RecruitBuyPricing.patrolBaseFor(optionId)) / 2;
        // Clamps the result into the range 0 to RECRUIT_TAX_MAX, so with a max of 10 the 12 above
        // becomes 10, and a stored tax over the max is cut when it is read.
        return Math.max(0, Math.min(tax, VRConfig.COMMON.RECRUIT_TAX_MAX.get()));
    }

    /** Emeralds a merchant is topped up to from the treasury; 0 = it does not auto-sell. */
    public static synchronized int emeraldFloorFor(UUID merchant) {
        return merchant == null ? 0 : EMERALD_FLOOR.getOrDefault(merchant, 0);
    }

    /** Whether the leader switched on the automatic sale of this resource. */
    public static synchronized boolean autoSellOn(String factionId, String key) {
        Shop s = shop(factionId);
        return s != null && s.autoSell.contains(key);
    }

    /** Stock above which the surplus of this resource is auto-sold; 0 = none set. */
    public static synchronized int sellThresholdFor(String factionId, String key) {
        Shop s = shop(factionId);
        return s == null ? 0 : Math.max(0, s.sellThreshold.getOrDefault(key, 0));
    }

    /** The faction's production orders: finished-good item id to the stock to keep, in order given. */
    public static synchronized Map<String, Integer> orders(String factionId) {
        Shop s = shop(factionId);
        return s == null ? Map.of() : new LinkedHashMap<>(s.order);
    }

    // ----- shop setters (the leader's choices) -------------------------------------------------

    private static Shop shopOf(String factionId) {
        // Creates an empty Shop on the first write, so even a setter that removes a value leaves
        // the faction in SHOPS and in the save.
        return SHOPS.computeIfAbsent(factionId, k -> new Shop());
    }

    public static synchronized void setPrice(ServerLevel level, String factionId, String key, int units) {
        if (factionId == null || key == null) return;
        // Zero or less deletes the price, so priceFor goes back to the config default.
        if (units > 0) shopOf(factionId).price.put(key, units); else shopOf(factionId).price.remove(key);
        markDirty(level);
    }

    public static synchronized void setReserve(ServerLevel level, String factionId, String key, int amount) {
        if (factionId == null || key == null) return;
        if (amount > 0) shopOf(factionId).reserve.put(key, amount); else shopOf(factionId).reserve.remove(key);
        markDirty(level);
    }

    public static synchronized void setRecruitTax(ServerLevel level, String factionId, String optionId, int tax) {
        if (factionId == null || optionId == null) return;
        // Unlike the other setters, this one stores 0 instead of removing the entry: a stored 0
        // sets a zero tax and hides the half-base default, and negatives become 0.
        shopOf(factionId).recruitTax.put(optionId, Math.max(0, tax));
        markDirty(level);
    }

    public static synchronized void setShopEnabled(ServerLevel level, String factionId, String key, boolean on) {
        if (factionId == null || key == null) return;
        if (on) shopOf(factionId).shopEnabled.add(key); else shopOf(factionId).shopEnabled.remove(key);
        markDirty(level);
    }

    public static synchronized void setExtraResource(ServerLevel level, String factionId, String key, boolean on) {
        if (factionId == null || key == null) return;
        if (on) shopOf(factionId).extra.add(key); else shopOf(factionId).extra.remove(key);
        markDirty(level);
    }

    public static synchronized void setAutoSell(ServerLevel level, String factionId, String key, boolean on, int threshold) {
        if (factionId == null || key == null) return;
        Shop s = shopOf(factionId);
        if (on) s.autoSell.add(key); else s.autoSell.remove(key);
        // The threshold is replaced on every call, so switching auto-sell off with a threshold of
        // 0 also clears any stored threshold.
        if (threshold > 0) s.sellThreshold.put(key, threshold); else s.sellThreshold.remove(key);
        markDirty(level);
    }

    /** Orders {@code keep} of a finished good kept in stock (capped by merchantOrderMaxCap); 0 cancels. */
    public static synchronized void setOrder(ServerLevel level, String factionId, String itemId, int keep) {
        if (factionId == null || itemId == null) return;
        // The request is cut to the configured cap before the check, so keep 200 with a cap of 64
        // stores 64; keep 0 or less removes the order, and so does any keep when the cap is 0 or
        // less.
        int cap = Math.min(keep, VRConfig.COMMON.MERCHANT_ORDER_MAX_CAP.get());
        if (cap > 0) shopOf(factionId).order.put(itemId, cap); else shopOf(factionId).order.remove(itemId);
        markDirty(level);
    }

    public static synchronized void setEmeraldFloor(ServerLevel level, UUID merchant, int amount) {
        if (merchant == null) return;
        // Zero or less removes the floor, so emeraldFloorFor reads 0 for that merchant.
        if (amount > 0) EMERALD_FLOOR.put(merchant, amount); else EMERALD_FLOOR.remove(merchant);
        markDirty(level);
    }

    // ----- persistence -----------------------------------------------------------------------

    public static void markDirty(ServerLevel level) {
        // With a null level nothing is flagged, so a change made that way is saved only when
        // something else marks the data dirty.
        if (level != null) MerchantSaveData.get(level).m_77762_();
    }

    /**
     * Empties all four maps; load calls this first, so a loaded tag replaces the state instead of
     * merging into it.
     */
    public static synchronized void reset() {
        RECORDS.clear();
        PENDING.clear();
        SHOPS.clear();
        EMERALD_FLOOR.clear();
    }

    public static synchronized void save(CompoundTag tag) {
        // Writes one compound per centre that has records, and stores its pending emeralds
        // alongside them.
        ListTag centers = new ListTag();
        for (Map.Entry<Long, List<Rec>> e : RECORDS.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.m_128356_("Center", e.getKey());
            ListTag recs = new ListTag();
            for (Rec r : e.getValue()) {
                CompoundTag rt = new CompoundTag();
                // A null UUID or category is left out and reads back as null in load.
                if (r.uuid != null) rt.m_128362_("Uuid", r.uuid);
                if (r.cat != null) rt.m_128359_("Cat", r.cat.name());
                rt.m_128356_("DeadSince", r.deadSince);
                recs.add(rt);
            }
            c.m_128365_("Recs", recs);
            c.m_128405_("Pending", PENDING.getOrDefault(e.getKey(), 0));
            centers.add(c);
        }
        // A centre with pending emeralds but no records gets its own entry without Recs, so its
        // pending amount is still written.
        for (Map.Entry<Long, Integer> e : PENDING.entrySet()) {
            if (RECORDS.containsKey(e.getKey())) continue;
            CompoundTag c = new CompoundTag();
            c.m_128356_("Center", e.getKey());
            c.m_128405_("Pending", e.getValue());
            centers.add(c);
        }
        tag.m_128365_("Centers", centers);

        CompoundTag shops = new CompoundTag();
        for (Map.Entry<String, Shop> e : SHOPS.entrySet()) {
            Shop s = e.getValue();
            CompoundTag st = new CompoundTag();
            st.m_128365_("BuyOff", strings(s.buyDisabled));
            st.m_128365_("ShopOn", strings(s.shopEnabled));
            st.m_128365_("Extra", strings(s.extra));
            st.m_128365_("BuyCap", ints(s.buyCap));
            st.m_128365_("Price", ints(s.price));
            st.m_128365_("SellPrice", ints(s.sellPrice));
            st.m_128365_("Reserve", ints(s.reserve));
            st.m_128365_("RecruitTax", ints(s.recruitTax));
            st.m_128365_("AutoSell", strings(s.autoSell));
            st.m_128365_("SellThreshold", ints(s.sellThreshold));
            // Orders go in a list of Item/Keep compounds so their insertion order is kept.
            ListTag orders = new ListTag();
            s.order.forEach((id, keep) -> {
                CompoundTag o = new CompoundTag();
                o.m_128359_("Item", id);
                o.m_128405_("Keep", keep);
                orders.add(o);
            });
            st.m_128365_("Orders", orders);
            shops.m_128365_(e.getKey(), st);
        }
        tag.m_128365_("Shops", shops);

        CompoundTag floors = new CompoundTag();
        // Floors are keyed by the string form of the merchant's UUID, which load parses back.
        EMERALD_FLOOR.forEach((uuid, v) -> floors.m_128405_(uuid.toString(), v));
        tag.m_128365_("EmeraldFloors", floors);
    }

    public static synchronized void load(CompoundTag tag) {
        reset();
        // A missing Centers list reads as empty, so a tag without one loads no centres.
        ListTag centers = tag.m_128437_("Centers", 10);
        for (int i = 0; i < centers.size(); i++) {
            CompoundTag c = centers.m_128728_(i);
            long key = c.m_128454_("Center");
            ListTag recs = c.m_128437_("Recs", 10);
            for (int j = 0; j < recs.size(); j++) {
                CompoundTag rt = recs.m_128728_(j);
                UUID uuid = rt.m_128403_("Uuid") ? rt.m_128342_("Uuid") : null;
                Cat cat = null;
                // Compares the stored name against each category; a missing or unknown name leaves
                // cat null.
                for (Cat k : Cat.values()) if (k.name().equals(rt.m_128461_("Cat"))) cat = k;
                // records creates the centre's list on its first record, so a centre saved without
                // Recs gets no record entry.
                records(key).add(new Rec(uuid, cat, rt.m_128454_("DeadSince")));
            }
            int pending = c.m_128451_("Pending");
            // Only positive amounts are restored, which keeps PENDING free of zero entries.
            if (pending > 0) PENDING.put(key, pending);
        }
        CompoundTag shops = tag.m_128469_("Shops");
        // Each faction id under Shops gets a fresh Shop filled from its sub-tags; a missing
        // sub-tag leaves that setting empty.
        for (String fid : shops.m_128431_()) {
            CompoundTag st = shops.m_128469_(fid);
            Shop s = new Shop();
            readStrings(st, "BuyOff", s.buyDisabled);
            readStrings(st, "ShopOn", s.shopEnabled);
            readStrings(st, "Extra", s.extra);
            readInts(st, "BuyCap", s.buyCap);
            readInts(st, "Price", s.price);
            readInts(st, "SellPrice", s.sellPrice);
            readInts(st, "Reserve", s.reserve);
            readInts(st, "RecruitTax", s.recruitTax);
            readStrings(st, "AutoSell", s.autoSell);
            readInts(st, "SellThreshold", s.sellThreshold);
            ListTag orders = st.m_128437_("Orders", 10);
            for (int i = 0; i < orders.size(); i++)
                s.order.put(orders.m_128728_(i).m_128461_("Item"), orders.m_128728_(i).m_128451_("Keep"));
            SHOPS.put(fid, s);
        }
        CompoundTag floors = tag.m_128469_("EmeraldFloors");
        for (String k : floors.m_128431_()) {
            // A key that is not a valid UUID string throws IllegalArgumentException and is
            // skipped, so one bad entry does not stop the load.
            try { EMERALD_FLOOR.put(UUID.fromString(k), floors.m_128451_(k)); }
            catch (IllegalArgumentException ignored) { }
        }
    }

    private static ListTag strings(Set<String> values) {
        ListTag list = new ListTag();
        for (String v : values) list.add(StringTag.m_129297_(v));
        return list;
    }

    private static CompoundTag ints(Map<String, Integer> values) {
        CompoundTag t = new CompoundTag();
        values.forEach(t::m_128405_);
        return t;
    }

    private static void readStrings(CompoundTag tag, String key, Set<String> into) {
        // Reads a list of string tags; a missing list adds nothing.
        ListTag list = tag.m_128437_(key, 8);
        for (int i = 0; i < list.size(); i++) into.add(list.m_128778_(i));
    }

    private static void readInts(CompoundTag tag, String key, Map<String, Integer> into) {
        CompoundTag t = tag.m_128469_(key);
        // Each key of the sub-compound becomes one int entry.
        for (String k : t.m_128431_()) into.put(k, t.m_128451_(k));
    }
}
