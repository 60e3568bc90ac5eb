package com.example.villagerecruits.tanks;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.production.ProductionSiteGeometry;
import com.example.villagerecruits.structures.production.ProductionSubtype;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The shell magazine of a faction's tank factories: barrels within reach of a
 * factory anchor hold the cannon shells, the other containers there hold the
 * materials. A per-faction ledger tracks the shells for times when not every
 * factory is loaded.
 */
public final class TankMagazine {

    private TankMagazine() {}

    /** Horizontal half-extent (blocks) scanned around the factory anchor. */
    private static final int MAGAZINE_RADIUS_XZ = 20;
    /** Vertical half-extent (blocks) scanned around the factory anchor. */
    private static final int MAGAZINE_RADIUS_Y = 12;

    /** Per-tick container lists, keyed by faction id and dimension. */
    private static final java.util.Map<String, java.util.List<net.minecraft.world.Container>> CHEST_MEMO = new java.util.HashMap<>();
    private static final java.util.Map<String, java.util.List<net.minecraft.world.Container>> BARREL_MEMO = new java.util.HashMap<>();
    private static long memoTick = Long.MIN_VALUE;
    public static void reset() { CHEST_MEMO.clear(); BARREL_MEMO.clear(); memoTick = Long.MIN_VALUE; ABSTRACT_SHELLS.clear(); ABSTRACT_DEBT.clear(); }
    /** Return the cached list if one was stored this tick, clearing both maps
     *  when the game time has moved on since the last call. */
    private static java.util.List<net.minecraft.world.Container> memo(ServerLevel level,
            java.util.Map<String, java.util.List<net.minecraft.world.Container>> store, VillageFaction faction) {
        long now = level.m_46467_();
        if (now != memoTick) { CHEST_MEMO.clear(); BARREL_MEMO.clear(); memoTick = now; return null; }
        String key = memoKey(level, faction);
        return key == null ? null : store.get(key);
    }
    private static java.util.List<net.minecraft.world.Container> remember(ServerLevel level,
            java.util.Map<String, java.util.List<net.minecraft.world.Container>> store, VillageFaction faction,
            java.util.List<net.minecraft.world.Container> out) {
        String key = memoKey(level, faction);
        if (key != null) store.put(key, out);
        return out;
    }
    private static String memoKey(ServerLevel level, VillageFaction faction) {
        if (faction.id == null) return null; // null-id factions never memoize
        return faction.id + "|" + level.m_46472_().m_135782_();
    }

    /** Shell ledger per faction id, saved through TankSaveData. */
    public static final java.util.Map<String, Integer> ABSTRACT_SHELLS = new java.util.HashMap<>();

    /** Shells drawn from the ledger but not yet taken out of the barrels;
     *  settleAbstractDebt removes them later. */
    public static final java.util.Map<String, Integer> ABSTRACT_DEBT = new java.util.HashMap<>();


    /** The first ammo item of the light tank, or null if there is none. */
    public static Item shellItem() {
        String[] ammo = TankBridge.AMMO.get("tank_light");
        if (ammo == null || ammo.length == 0) return null;
        return net.minecraftforge.registries.ForgeRegistries.ITEMS
                .getValue(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                        "laendli_transport", ammo[0]));
    }

    /** True if this stack is a cannon shell of the fielded kind. */
    public static boolean isShell(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        Item shell = shellItem();
        return shell != null && stack.m_150930_(shell);
    }

    /** Every barrel belonging to a tank factory of this faction whose anchor
     *  is loaded. */
    public static java.util.List<net.minecraft.world.Container> magazinesOf(ServerLevel level, VillageFaction faction) {
        if (level == null || faction == null) return new java.util.ArrayList<>();
        java.util.List<net.minecraft.world.Container> memo = memo(level, BARREL_MEMO, faction);
        if (memo != null) return memo;
        java.util.List<net.minecraft.world.Container> out = new java.util.ArrayList<>();
        for (com.example.villagerecruits.structures.production.VillageProductionManager.Site site
                : com.example.villagerecruits.structures.production.VillageProductionManager.sitesOf(faction.id)) {
            if (!FactoryKind.isTankFactory(site)) continue;
            if (site.anchor == null) continue;
            if (!level.m_143340_(site.anchor)) continue; // shells in an unloaded magazine are not on hand
            collectContainers(level, site.anchor, magazineReach(level, site), out);
        }
        return remember(level, BARREL_MEMO, faction, out);
    }

    /** Every container other than a barrel around this faction's loaded tank
     *  factories, leaving out denied storage blocks. */
    public static java.util.List<net.minecraft.world.Container> chestsOf(ServerLevel level, VillageFaction faction) {
        if (level == null || faction == null) return new java.util.ArrayList<>();
        java.util.List<net.minecraft.world.Container> memo = memo(level, CHEST_MEMO, faction);
        if (memo != null) return memo;
        java.util.List<net.minecraft.world.Container> out = new java.util.ArrayList<>();
        // Barrels are the magazine; denied storage blocks are skipped.
        java.util.function.BiConsumer<BlockPos, net.minecraft.world.Container> sink = (p, c) -> {
            net.minecraft.world.level.block.state.BlockState st = level.m_8055_(p);
            if (st.m_60734_() instanceof net.minecraft.world.level.block.BarrelBlock) return;
            if (com.example.villagerecruits.util.StorageBlocks.isDeniedContainer(st)) return;
            if (!out.contains(c)) out.add(c);
        };
        for (com.example.villagerecruits.structures.production.VillageProductionManager.Site site
                : com.example.villagerecruits.structures.production.VillageProductionManager.allSites()) {
            if (!FactoryKind.isTankFactory(site)) continue;
            if (site.anchor == null) continue;
            if (!level.m_143340_(site.anchor)) continue;
            // Only sites owned by this faction.
            if (faction.id == null || !faction.id.equals(site.factionId)) continue;
            forEachContainer(level, site.anchor, magazineReach(level, site), sink);
        }
        return remember(level, CHEST_MEMO, faction, out);
    }

    /** Centroid of the containers (denied storage blocks left out) around a
     *  site's anchor, or null when there are none in range. */
    public static BlockPos storesAreaOf(ServerLevel level, com.example.villagerecruits.structures.production.VillageProductionManager.Site site) {
        if (level == null || site == null || site.anchor == null) return null;
        String key = site.structureKey != null
                ? site.structureKey : site.subtype.structureKey;
        int reach = Math.max(8, ProductionSiteGeometry.footprintSide(level, site.anchor, key) / 2);
        long[] sum = { 0, 0, 0, 0 }; // x, y, z, n
        forEachContainer(level, site.anchor, reach, (p, c) -> {
            if (com.example.villagerecruits.util.StorageBlocks.isDeniedContainer(level.m_8055_(p))) return;
            sum[0] += p.m_123341_(); sum[1] += p.m_123342_(); sum[2] += p.m_123343_(); sum[3]++;
        });
        if (sum[3] == 0) return null;
        return new BlockPos((int) (sum[0] / sum[3]), (int) (sum[1] / sum[3]), (int) (sum[2] / sum[3]));
    }

    /**
     * Put up to {@code units} of {@code item} into the faction's chests.
     * Returns how many were put away; the rest did not fit.
     */
    public static int deliverMaterial(ServerLevel level, VillageFaction faction, Item item, int units) {
        if (item == null || units <= 0) return 0;
        int left = units;
        for (net.minecraft.world.Container c : chestsOf(level, faction)) {
            for (int i = 0; i < c.m_6643_() && left > 0; i++) {
                ItemStack st = c.m_8020_(i);
                if (st.m_41619_()) {
                    int put = Math.min(left, new ItemStack(item).m_41741_());
                    c.m_6836_(i, new ItemStack(item, put));
                    left -= put;
                } else if (st.m_150930_(item) && st.m_41613_() < st.m_41741_()) {
                    int put = Math.min(left, st.m_41741_() - st.m_41613_());
                    st.m_41769_(put);
                    left -= put;
                }
            }
            c.m_6596_();
            if (left <= 0) break;
        }
        return units - left;
    }

    /** How many of {@code item} the faction's chests hold. */
    public static int stocked(ServerLevel level, VillageFaction faction, Item item) {
        if (item == null) return 0;
        int n = 0;
        for (net.minecraft.world.Container c : chestsOf(level, faction)) {
            for (int i = 0; i < c.m_6643_(); i++) {
                ItemStack st = c.m_8020_(i);
                if (!st.m_41619_() && st.m_150930_(item)) n += st.m_41613_();
            }
        }
        return n;
    }

    /**
     * Take up to {@code wanted} units of {@code item} out of the faction's
     * chests, returning how many were taken.
     */
    public static int takeMaterial(ServerLevel level, VillageFaction faction, Item item, int wanted) {
        if (item == null || wanted <= 0) return 0;
        int got = 0;
        for (net.minecraft.world.Container c : chestsOf(level, faction)) {
            boolean touched = false;
            for (int i = 0; i < c.m_6643_() && got < wanted; i++) {
                ItemStack st = c.m_8020_(i);
                if (st.m_41619_() || !st.m_150930_(item)) continue;
                int take = Math.min(wanted - got, st.m_41613_());
                st.m_41774_(take);
                if (st.m_41619_()) c.m_6836_(i, ItemStack.f_41583_);
                got += take; touched = true;
            }
            if (touched) c.m_6596_();
            if (got >= wanted) break;
        }
        return got;
    }

    /** The owner of the tank factory whose area contains {@code pos}, or null. */
    public static VillageFaction factoryFactionAt(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return null;
        for (com.example.villagerecruits.structures.production.VillageProductionManager.Site site
                : com.example.villagerecruits.structures.production.VillageProductionManager.allSites()) {
            if (site == null || site.subtype != ProductionSubtype.TANK_FACTORY) continue;
            if (site.anchor == null || site.factionId == null) continue;
            int reach = MAGAZINE_RADIUS_XZ;
            try {
                int side = com.example.villagerecruits.structures.production.ProductionSiteGeometry
                        .footprintSide(null, site.anchor, site.structureKey);
                reach = Math.max(reach, side / 2 + 6);
            } catch (Throwable ignored) {}
            if (inMagazineBox(site.anchor, pos, reach))
                return com.example.villagerecruits.faction.VillageFactionManager.getFaction(site.factionId);
        }
        return null;
    }

    /** True if {@code pos} lies in the area of a tank factory site or of a
     *  planned tank factory plot. */
    public static boolean isFactoryContainerAt(ServerLevel level, BlockPos pos) {
        if (pos == null || level == null) return false;
        // Registered factory sites.
        for (com.example.villagerecruits.structures.production.VillageProductionManager.Site site
                : com.example.villagerecruits.structures.production.VillageProductionManager.allSites()) {
            if (site == null || site.subtype != ProductionSubtype.TANK_FACTORY) continue;
            if (site.anchor == null) continue;
            int reach = MAGAZINE_RADIUS_XZ;
            try {
                int side = com.example.villagerecruits.structures.production.ProductionSiteGeometry
                        .footprintSide(null, site.anchor, site.structureKey);
                reach = Math.max(reach, side / 2 + 6);
            } catch (Throwable ignored) {}
            if (inMagazineBox(site.anchor, pos, reach)) return true;
        }
        // Tank factory plots in the city plans, whether built or not.
        String kind = ProductionSubtype.TANK_FACTORY.structureKey;
        for (com.example.villagerecruits.structures.cityplan.CityPlan plan
                : com.example.villagerecruits.structures.cityplan.CityPlanManager.getAll().values()) {
            if (plan == null) continue;
            for (com.example.villagerecruits.structures.cityplan.Plot p : plan.plots) {
                if (p == null || p.anchor == null) continue;
                if (!kind.equals(p.structureKey)) continue;
                int r = Math.max(MAGAZINE_RADIUS_XZ, Math.max(p.width, p.depth) / 2 + 6);
                if (inMagazineBox(p.anchor, pos, r)) return true;
            }
        }
        return false;
    }

    private static boolean inMagazineBox(BlockPos anchor, BlockPos pos) {
        return inMagazineBox(anchor, pos, MAGAZINE_RADIUS_XZ);
    }

    /** True if {@code pos} is within {@code reach} of {@code anchor} on x and z
     *  and within {@link #MAGAZINE_RADIUS_Y} on y. */
    private static boolean inMagazineBox(BlockPos anchor, BlockPos pos, int reach) {
        return Math.abs(pos.m_123341_() - anchor.m_123341_()) <= reach
            && Math.abs(pos.m_123343_() - anchor.m_123343_()) <= reach
            && Math.abs(pos.m_123342_() - anchor.m_123342_()) <= MAGAZINE_RADIUS_Y;
    }

    /** Collects the barrels within reach of {@code anchor} into {@code out}. */
    private static void collectContainers(ServerLevel level, BlockPos anchor,
            java.util.List<net.minecraft.world.Container> out) {
        collectContainers(level, anchor, MAGAZINE_RADIUS_XZ, out);
    }
    private static void collectContainers(ServerLevel level, BlockPos anchor, int reach,
            java.util.List<net.minecraft.world.Container> out) {
        forEachContainer(level, anchor, reach, (p, c) -> {
            if (level.m_8055_(p).m_60734_() instanceof net.minecraft.world.level.block.BarrelBlock
                    && !out.contains(c))
                out.add(c);
        });
    }

    /** Hands every container block entity in the box around {@code anchor} to
     *  {@code sink}, looking only at chunks that are already loaded. */
    private static void forEachContainer(ServerLevel level, BlockPos anchor, int reach,
            java.util.function.BiConsumer<BlockPos, net.minecraft.world.Container> sink) {
        int minX = anchor.m_123341_() - reach, maxX = anchor.m_123341_() + reach;
        int minZ = anchor.m_123343_() - reach, maxZ = anchor.m_123343_() + reach;
        int minY = anchor.m_123342_() - MAGAZINE_RADIUS_Y, maxY = anchor.m_123342_() + MAGAZINE_RADIUS_Y;
        for (int cx = minX >> 4; cx <= (maxX >> 4); cx++) {
            for (int cz = minZ >> 4; cz <= (maxZ >> 4); cz++) {
                net.minecraft.world.level.chunk.LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                if (chunk == null) continue;
                for (java.util.Map.Entry<BlockPos, net.minecraft.world.level.block.entity.BlockEntity> e
                        : new java.util.ArrayList<>(chunk.m_62954_().entrySet())) {
                    BlockPos p = e.getKey();
                    if (p.m_123341_() < minX || p.m_123341_() > maxX) continue;
                    if (p.m_123343_() < minZ || p.m_123343_() > maxZ) continue;
                    if (p.m_123342_() < minY || p.m_123342_() > maxY) continue;
                    if (e.getValue() instanceof net.minecraft.world.Container c) sink.accept(p, c);
                }
            }
        }
    }

    /** Live footprint side of a site's plot, for sizing the magazine reach. Falls
     *  back to the static radius if geometry can't be read. */
    private static int magazineReach(ServerLevel level, com.example.villagerecruits.structures.production.VillageProductionManager.Site site) {
        try {
            int side = com.example.villagerecruits.structures.production.ProductionSiteGeometry
                    .footprintSide(level, site.anchor, site.structureKey);
            return Math.max(MAGAZINE_RADIUS_XZ, side / 2 + 6);
        } catch (Throwable t) { return MAGAZINE_RADIUS_XZ; }
    }

    /** True if the faction has at least one tank factory and every one of
     *  them is loaded. */
    private static boolean allFactoriesAwake(ServerLevel level, VillageFaction faction) {
        boolean found = false;
        for (com.example.villagerecruits.structures.production.VillageProductionManager.Site site
                : com.example.villagerecruits.structures.production.VillageProductionManager.sitesOf(faction.id)) {
            if (!FactoryKind.isTankFactory(site) || site.anchor == null) continue;
            found = true;
            if (!level.m_143340_(site.anchor)) return false;
        }
        return found;
    }

    /** Real shells in the faction's loaded magazines. Settles debt first and
     *  rewrites the ledger from the count when every factory is loaded. */
    public static int count(ServerLevel level, VillageFaction faction) {
        settleAbstractDebt(level, faction);
        Item shell = shellItem();
        if (shell == null) return 0;
        int n = physicalCount(level, faction, shell);
        if (allFactoriesAwake(level, faction) && faction.id != null) {
            ABSTRACT_SHELLS.put(faction.id, n);
            com.example.villagerecruits.data.TankSaveData.markDirty(level);
        }
        return n;
    }

    /** Store shells: fill the magazines stack by stack and add what went in
     *  to the ledger. Returns how many went in. */
    public static int store(ServerLevel level, VillageFaction faction, int count) {
        Item shell = shellItem();
        if (shell == null || count <= 0) return 0;
        settleAbstractDebt(level, faction);
        int left = count;
        for (net.minecraft.world.Container c : magazinesOf(level, faction)) {
            for (int i = 0; i < c.m_6643_() && left > 0; i++) {
                ItemStack s = c.m_8020_(i);
                if (s.m_41619_()) {
                    int put = Math.min(left, new ItemStack(shell).m_41741_());
                    c.m_6836_(i, new ItemStack(shell, put));
                    left -= put;
                } else if (s.m_150930_(shell) && s.m_41613_() < s.m_41741_()) {
                    int put = Math.min(left, s.m_41741_() - s.m_41613_());
                    s.m_41769_(put);
                    left -= put;
                }
            }
            c.m_6596_();
            if (left <= 0) break;
        }
        int stored = count - left;
        if (stored > 0 && faction.id != null) {
            ABSTRACT_SHELLS.merge(faction.id, stored, Integer::sum);
            com.example.villagerecruits.data.TankSaveData.markDirty(level);
        }
        return stored;
    }

    /** Take up to {@code wanted} shells out of the barrels and deduct them
     *  from the ledger. Settles debt and resyncs the ledger first. */
    public static int withdraw(ServerLevel level, VillageFaction faction, int wanted) {
        Item shell = shellItem();
        if (shell == null || wanted <= 0) return 0;
        settleAbstractDebt(level, faction);
        syncLedgerIfComplete(level, faction, shell);
        int got = removePhysical(level, faction, wanted);
        if (got > 0 && faction.id != null) {
            ABSTRACT_SHELLS.compute(faction.id, (k, v) -> Math.max(0, (v == null ? 0 : v) - got));
            com.example.villagerecruits.data.TankSaveData.markDirty(level);
        }
        return got;
    }

    /** Draw up to {@code wanted} shells from the ledger alone. What is drawn
     *  is recorded as debt, to be taken out of the barrels later. */
    public static int withdrawAbstract(ServerLevel level, VillageFaction faction, int wanted) {
        if (level == null || faction == null || faction.id == null || wanted <= 0) return 0;
        settleAbstractDebt(level, faction);
        Item shell = shellItem();
        if (shell != null) syncLedgerIfComplete(level, faction, shell);
        int known = ABSTRACT_SHELLS.getOrDefault(faction.id, 0);
        int got = Math.min(wanted, Math.max(0, known));
        if (got <= 0) return 0;
        ABSTRACT_SHELLS.put(faction.id, known - got);
        ABSTRACT_DEBT.merge(faction.id, got, Integer::sum);
        com.example.villagerecruits.data.TankSaveData.markDirty(level);
        return got;
    }

    /** Pay owed shells out of the barrels that are loaded now. */
    public static void settleAbstractDebt(ServerLevel level, VillageFaction faction) {
        if (level == null || faction == null || faction.id == null) return;
        int debt = ABSTRACT_DEBT.getOrDefault(faction.id, 0);
        if (debt <= 0) return;
        int paid = removePhysical(level, faction, debt);
        if (paid <= 0) return;
        int left = debt - paid;
        if (left <= 0) ABSTRACT_DEBT.remove(faction.id);
        else ABSTRACT_DEBT.put(faction.id, left);
        com.example.villagerecruits.data.TankSaveData.markDirty(level);
    }

    /** Physically remove up to {@code wanted} shells (barrels only). */
    private static int removePhysical(ServerLevel level, VillageFaction faction, int wanted) {
        Item shell = shellItem();
        if (shell == null || wanted <= 0) return 0;
        int got = 0;
        for (net.minecraft.world.Container c : magazinesOf(level, faction)) {
            boolean touched = false;
            for (int i = 0; i < c.m_6643_() && got < wanted; i++) {
                ItemStack s = c.m_8020_(i);
                if (s.m_41619_() || !s.m_150930_(shell)) continue;
                int take = Math.min(wanted - got, s.m_41613_());
                s.m_41774_(take);
                if (s.m_41619_()) c.m_6836_(i, ItemStack.f_41583_);
                got += take; touched = true;
            }
            if (touched) c.m_6596_();
            if (got >= wanted) break;
        }
        return got;
    }

    /** Count real shells in the loaded magazines. */
    private static int physicalCount(ServerLevel level, VillageFaction faction, net.minecraft.world.item.Item shell) {
        int n = 0;
        for (net.minecraft.world.Container c : magazinesOf(level, faction)) {
            for (int i = 0; i < c.m_6643_(); i++) {
                ItemStack s = c.m_8020_(i);
                if (!s.m_41619_() && s.m_150930_(shell)) n += s.m_41613_();
            }
        }
        return n;
    }

    /** Rewrite the ledger from the barrels, but only when every factory is
     *  loaded; otherwise the count could miss unloaded magazines. */
    private static void syncLedgerIfComplete(ServerLevel level, VillageFaction faction, net.minecraft.world.item.Item shell) {
        if (faction == null || faction.id == null) return;
        if (!allFactoriesAwake(level, faction)) return;
        ABSTRACT_SHELLS.put(faction.id, physicalCount(level, faction, shell));
        com.example.villagerecruits.data.TankSaveData.markDirty(level);
    }

    /** Free shell capacity across the loaded magazines. */
    public static int roomFor(ServerLevel level, VillageFaction faction) {
        Item shell = shellItem();
        if (shell == null) return 0;
        int max = new ItemStack(shell).m_41741_();
        int room = 0;
        for (net.minecraft.world.Container c : magazinesOf(level, faction)) {
            for (int i = 0; i < c.m_6643_(); i++) {
                ItemStack st = c.m_8020_(i);
                if (st.m_41619_()) room += max;
                else if (st.m_150930_(shell)) room += Math.max(0, st.m_41741_() - st.m_41613_());
            }
        }
        return room;
    }

    /** True if the faction has any tank factory. */
    public static boolean hasFactory(VillageFaction faction) {
        if (faction == null) return false;
        for (var site : com.example.villagerecruits.structures.production.VillageProductionManager.sitesOf(faction.id))
            if (FactoryKind.isTankFactory(site)) return true;
        return false;
    }

    /** True while the factory requirement applies. */
    public static boolean required() {
        return com.example.villagerecruits.config.VRConfig.COMMON.TANK_FACTORY_REQUIRED.get();
    }

    /** One-line summary of a village's factory state for {@code /vrtanks}. */
    public static String describe(ServerLevel level, VillageFaction faction) {
        if (!required()) return "factory: not required (tanks.factoryRequired off, ammo is free)";
        if (!hasFactory(faction)) return "factory: NONE - no tanks and no shells until one is built "
                + "(/vrtanks factory forces the next plot)";
        java.util.List<net.minecraft.world.Container> mags = magazinesOf(level, faction);
        if (mags.isEmpty()) return "factory: yes, but no village holding one is loaded right now "
                + "- shells cannot be made or drawn this pass";
        Item shell = shellItem();
        return "factory: yes, " + mags.size() + " crate(s) loaded, " + count(level, faction)
                + " shell(s) with room for " + roomFor(level, faction) + " more, of "
                + (shell == null ? "?" : ForgeRegistries.ITEMS.getKey(shell));
    }

    /** True if the faction may produce: no factory is required, or it has one. */
    public static boolean mayProduce(VillageFaction faction) {
        return !required() || hasFactory(faction);
    }

}
