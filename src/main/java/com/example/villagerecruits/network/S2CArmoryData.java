/*
 * Carries the armory tables from server to client in one packet: rank rows, per-type gear lists,
 * per-unit default overrides, stage quotes, the village-supplied ids, the best tier, two flags and
 * the curio slot names. encode writes a format number and then each table as a count followed by
 * its entries, and decode must read the same fields in exactly that order. A wrong format number,
 * an out-of-range count or any failed read makes decode return an instance marked invalid. handle
 * drops an invalid message; a valid one replaces every armory field in VRClientCache.
 */
package com.example.villagerecruits.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client "Faction Armory" data: rank weapon rows, per-type gear lists, per-unit default
 * overrides, stage quotes and the village-supplied item list.
 */
public class S2CArmoryData {
    /** Wire-format revision of the dynamic tables. */
    private static final int FORMAT = 6;
    /**
     * These are the largest counts decode accepts for each table. count throws past them, so a
     * server-side list longer than its cap makes the whole packet decode as invalid rather than
     * cut short.
     */
    private static final int MAX_ROWS       = 64;
    private static final int MAX_GEAR       = 256;
    private static final int MAX_IDS        = 64;
    private static final int MAX_KITS       = 32;
    private static final int MAX_QUOTES     = 512;
    private static final int MAX_SUPPLIED   = 128;
    private static final int MAX_CURIO_SLOTS = 64;

    /**
     * armorTierCap is shifted by one on the wire, so a cap of -1 is sent as 0 and comes back as
     * -1.
     */
    public record Row(String rank, String weapon, int armorTierCap, String shield, String enchants, int troopCount, int effectiveTier) {}

    /** One whole armour set: item ids per vanilla slot. */
    public record Kit(String head, String chest, String legs, String feet) {}

    /** A stage quote: whether it is allowed, and its text. */
    public record Quote(boolean allowed, String text) {}

    /**
     * On decode, each id list may hold at most MAX_IDS entries, armor at most MAX_KITS kits and
     * curios at most MAX_CURIO_SLOTS slot names. curios is rebuilt as a LinkedHashMap, so slot
     * order follows the wire order.
     */
    public record Gear(String key, List<String> main, List<String> sidearm, List<String> offhand, List<String> breaker,
                       List<Kit> armor, Map<String, List<String>> curios) {}

    public final List<Row> rows;
    public final List<Gear> gear;
    /** unit row key → slot → assigned value. */
    public final Map<String, Map<String, String>> defaults;
    public final Map<String, Quote> quotes;
    public final List<String> villageSupplied;
    public final boolean canEdit;
    public final boolean curiosEnabled;
    public final List<String> curioSlots;

    /** The faction's best unlocked tier. */
    public final int factionBestTier;

    /**
     * null quotes, villageSupplied or curioSlots become empty collections. rows, gear and defaults
     * are kept as passed and must be non-null for encode.
     */
    public S2CArmoryData(List<Row> rows, List<Gear> gear, Map<String, Map<String, String>> defaults,
                         Map<String, Quote> quotes, List<String> villageSupplied, int factionBestTier,
                         boolean canEdit, boolean curiosEnabled, List<String> curioSlots) {
        this(rows, gear, defaults, quotes, villageSupplied, factionBestTier, canEdit, curiosEnabled, curioSlots, true);
    }

    /**
     * The valid flag is false only when this is called from invalid().
     */
    private S2CArmoryData(List<Row> rows, List<Gear> gear, Map<String, Map<String, String>> defaults,
                          Map<String, Quote> quotes, List<String> villageSupplied, int factionBestTier,
                          boolean canEdit, boolean curiosEnabled, List<String> curioSlots, boolean valid) {
        this.rows = rows; this.gear = gear; this.defaults = defaults;
        this.quotes = quotes == null ? Map.of() : quotes;
        this.villageSupplied = villageSupplied == null ? List.of() : villageSupplied;
        this.factionBestTier = factionBestTier;
        this.canEdit = canEdit;
        this.curiosEnabled = curiosEnabled; this.curioSlots = curioSlots == null ? List.of() : curioSlots;
        this.valid = valid;
    }
    /**
     * This flag is not sent. handle reads it, and false leaves the client cache untouched.
     */
    private final boolean valid;

    /**
     * Counts are not clamped here, so each table must stay within its MAX_ cap for the client to
     * accept the packet. For defaults the caps are 256 unit keys with at most 64 slots each.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(FORMAT);
        buf.m_130130_(rows.size());
        for (Row r : rows) {
            // This +1 pairs with the -1 in decode; for example, a cap of 3 goes out as 4.
            buf.m_130070_(r.rank()); buf.m_130070_(r.weapon()); buf.m_130130_(r.armorTierCap() + 1);
            buf.m_130070_(r.shield()); buf.m_130070_(r.enchants());
            buf.m_130130_(r.troopCount());
            buf.m_130130_(r.effectiveTier());
        }
        buf.m_130130_(gear.size());
        for (Gear g : gear) {
            buf.m_130070_(g.key());
            writeIds(buf, g.main()); writeIds(buf, g.sidearm()); writeIds(buf, g.offhand()); writeIds(buf, g.breaker());
            buf.m_130130_(g.armor().size());
            for (Kit k : g.armor()) { buf.m_130070_(k.head()); buf.m_130070_(k.chest()); buf.m_130070_(k.legs()); buf.m_130070_(k.feet()); }
            buf.m_130130_(g.curios().size());
            for (var c : g.curios().entrySet()) { buf.m_130070_(c.getKey()); writeIds(buf, c.getValue()); }
        }
        buf.m_130130_(defaults.size());
        for (Map.Entry<String, Map<String, String>> e : defaults.entrySet()) {
            buf.m_130070_(e.getKey());
            buf.m_130130_(e.getValue().size());
            for (Map.Entry<String, String> slot : e.getValue().entrySet()) {
                buf.m_130070_(slot.getKey()); buf.m_130070_(slot.getValue());
            }
        }
        buf.m_130130_(quotes.size());
        for (var e : quotes.entrySet()) { buf.m_130070_(e.getKey()); buf.writeBoolean(e.getValue().allowed()); buf.m_130070_(e.getValue().text()); }
        // These two lists use the same count-then-strings layout as the gear id lists. decode
        // bounds them by MAX_SUPPLIED and MAX_CURIO_SLOTS instead of MAX_IDS.
        writeIds(buf, villageSupplied); buf.m_130130_(factionBestTier); buf.writeBoolean(canEdit);
        buf.writeBoolean(curiosEnabled); writeIds(buf, curioSlots);
    }

    /**
     * The IllegalStateException from count, like any other RuntimeException while reading, is
     * caught below. A partly read buffer therefore yields invalid() and never a half-filled
     * message.
     */
    public static S2CArmoryData decode(FriendlyByteBuf buf) {
        try {
            if (buf.m_130242_() != FORMAT) return invalid();
            int rn = count(buf, MAX_ROWS);
            List<Row> rows = new ArrayList<>(rn);
            // Java evaluates constructor arguments left to right, so the reads happen in Row's
            // component order, matching encode.
            for (int i = 0; i < rn; i++) rows.add(new Row(buf.m_130277_(), buf.m_130277_(), buf.m_130242_() - 1, buf.m_130277_(), buf.m_130277_(),
                    buf.m_130242_(), buf.m_130242_()));
            int gn = count(buf, MAX_GEAR);
            List<Gear> gear = new ArrayList<>(gn);
            for (int i = 0; i < gn; i++) {
                String key = buf.m_130277_();
                List<String> main = readIds(buf), sidearm = readIds(buf), off = readIds(buf), breaker = readIds(buf);
                int an = count(buf, MAX_KITS);
                List<Kit> armor = new ArrayList<>(an);
                for (int a = 0; a < an; a++) armor.add(new Kit(buf.m_130277_(), buf.m_130277_(), buf.m_130277_(), buf.m_130277_()));
                int cn = count(buf, MAX_CURIO_SLOTS);
                Map<String, List<String>> curios = new LinkedHashMap<>();
                for (int c = 0; c < cn; c++) curios.put(buf.m_130277_(), readIds(buf));
                gear.add(new Gear(key, main, sidearm, off, breaker, armor, curios));
            }
            // The literal caps here match those stated for encode: 256 unit keys and 64 slots per
            // unit.
            int dn = count(buf, 256);
            Map<String, Map<String, String>> defaults = new LinkedHashMap<>();
            for (int i = 0; i < dn; i++) {
                String key = buf.m_130277_();
                int slots = count(buf, 64);
                Map<String, String> map = new LinkedHashMap<>();
                for (int s = 0; s < slots; s++) map.put(buf.m_130277_(), buf.m_130277_());
                defaults.put(key, map);
            }
            int qn = count(buf, MAX_QUOTES);
            Map<String, Quote> quotes = new LinkedHashMap<>();
            for (int i = 0; i < qn; i++) quotes.put(buf.m_130277_(), new Quote(buf.readBoolean(), buf.m_130277_()));
            int supplied = count(buf, MAX_SUPPLIED);
            List<String> villageSupplied = new ArrayList<>(supplied);
            for (int i = 0; i < supplied; i++) villageSupplied.add(buf.m_130277_());
            int bestTier = buf.m_130242_(); boolean canEdit = buf.readBoolean();
            boolean curiosEnabled = buf.readBoolean(); int slotCount = count(buf, MAX_CURIO_SLOTS);
            List<String> curioSlots = new ArrayList<>(slotCount);
            for (int i = 0; i < slotCount; i++) curioSlots.add(buf.m_130277_());
            return new S2CArmoryData(rows, gear, defaults, quotes, villageSupplied, bestTier, canEdit, curiosEnabled, curioSlots);
        } catch (RuntimeException ignored) {
            return invalid();
        }
    }

    /**
     * Returns a message with empty immutable tables and valid set to false, which handle ignores.
     */
    private static S2CArmoryData invalid() {
        return new S2CArmoryData(List.of(), List.of(), Map.of(), Map.of(), List.of(), 0, false, false, List.of(), false);
    }

    private static void writeIds(FriendlyByteBuf buf, List<String> ids) {
        buf.m_130130_(ids.size()); for (String s : ids) buf.m_130070_(s);
    }

    private static List<String> readIds(FriendlyByteBuf buf) {
        int n = count(buf, MAX_IDS);
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.m_130277_());
        return out;
    }

    /**
     * Negatives are rejected as well as counts above max. With max 64, a count of 65 throws, and
     * decode turns that into invalid().
     */
    private static int count(FriendlyByteBuf buf, int max) {
        int count = buf.m_130242_();
        if (count < 0 || count > max) throw new IllegalStateException("bad count " + count);
        return count;
    }

    /**
     * The cache writes run through enqueueWork on the game thread. hasArmory is set only after
     * every table is stored, and only for valid messages. The packet is marked handled in either
     * case.
     */
    public static void handle(S2CArmoryData msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            if (!msg.valid) return;
            VRClientCache.armoryRows = msg.rows;
            VRClientCache.armoryGear = msg.gear;
            VRClientCache.armoryDefaults = msg.defaults;
            VRClientCache.armoryQuotes = msg.quotes;
            VRClientCache.armoryVillageSupplied = msg.villageSupplied;
            VRClientCache.armoryBestTier = msg.factionBestTier;
            VRClientCache.armoryCanEdit = msg.canEdit;
            VRClientCache.armoryCuriosEnabled = msg.curiosEnabled; VRClientCache.armoryCurioSlots = msg.curioSlots;
            VRClientCache.hasArmory = true;
        });
        ctx.setPacketHandled(true);
    }
}
