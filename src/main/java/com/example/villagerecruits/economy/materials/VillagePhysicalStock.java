package com.example.villagerecruits.economy.materials;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.merchant.MerchantResources;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.production.ProductionYields;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.util.StorageBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Physical storage ({@code physicalStorage}): the stockpile lives as real items
 * in the containers of the village. The ledger counters stay the source of
 * truth; gains not yet placed are "pending" and spends not yet taken out of
 * the chests are "debt". The periodic {@link #tick} materialises pending units
 * into the chests and burns debt out of them.
 */
public final class VillagePhysicalStock {
    private VillagePhysicalStock() {}

    /** Horizontal reach of a village's warehouse around its centre. */
    private static final int RADIUS = 48;
    /** Vertical reach around the centre. */
    private static final int HEIGHT = 24;

    public static boolean enabled() {
        return VRConfig.COMMON.PHYSICAL_STORAGE_ENABLED.get();
    }

    /** The warehouse of one centre. */
    public static final class ChestScan {
        /** Every container that holds the village's stock. */
        public final List<Container> chests = new ArrayList<>();
        /** The containers designated as storage ({@link PlayerStorageChest}). */
        public final List<Container> designatedChests = new ArrayList<>();
        /** True when only production deposit chests stand in for a warehouse. */
        public boolean productionFallback;
        /** False when part of the warehouse area was not loaded. */
        public boolean complete = true;
    }

    /** The containers around a centre: designated ones first, then every storage container in reach
     *  outside the production sites (for a player village only while {@code autoCountClaimChests} is on). */
    public static ChestScan chestsOf(ServerLevel level, BlockPos center) {
        ChestScan scan = new ChestScan();
        if (level == null || center == null) return scan;
        for (BlockPos p : PlayerStorageChest.of(center)) {
            if (level.m_7702_(p) instanceof Container c) {
                scan.designatedChests.add(c);
                scan.chests.add(c);
            }
        }
        VillageFaction owner = VillageFactionManager.getFactionOwningNearestCenter(level, center);
        if (!VRConfig.COMMON.STORAGE_AUTO_CLAIM_CHESTS.get() && owner != null
                && !VillageFactionManager.isAiVillageFaction(owner.id)) return scan;
        for (int cx = (center.m_123341_() - RADIUS) >> 4; cx <= (center.m_123341_() + RADIUS) >> 4; cx++) {
            for (int cz = (center.m_123343_() - RADIUS) >> 4; cz <= (center.m_123343_() + RADIUS) >> 4; cz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                if (chunk == null) { scan.complete = false; continue; }
                for (Map.Entry<BlockPos, BlockEntity> e : chunk.m_62954_().entrySet()) {
                    BlockPos p = e.getKey();
                    if (!(e.getValue() instanceof Container c) || scan.chests.contains(c)) continue;
                    if (Math.abs(p.m_123341_() - center.m_123341_()) > RADIUS
                            || Math.abs(p.m_123343_() - center.m_123343_()) > RADIUS
                            || Math.abs(p.m_123342_() - center.m_123342_()) > HEIGHT) continue;
                    if (!StorageBlocks.isStorage(level.m_8055_(p)) || StorageBlocks.isDeniedContainer(level.m_8055_(p))) continue;
                    // A production site's deposit chest is what gets converted, never the warehouse.
                    if (VillageProductionManager.isInsideProductionFootprint(p)) continue;
                    scan.chests.add(c);
                }
            }
        }
        return scan;
    }

    // ----- pending / debt ledgers ------------------------------------------------------------

    public static int pendingGet(VillageFaction f, ResourceFamily family) {
        return f == null ? 0 : Math.max(0, f.pendingMaterials.getOrDefault(family, 0));
    }

    public static void pendingAdd(VillageFaction f, ResourceFamily family, int delta) {
        if (f == null || family == null || delta == 0) return;
        f.pendingMaterials.put(family, Math.max(0, pendingGet(f, family) + delta));
    }

    public static void debtAdd(VillageFaction f, ResourceFamily family, int delta) {
        if (f == null || family == null || delta == 0) return;
        f.materialDebt.put(family, Math.max(0, f.materialDebt.getOrDefault(family, 0) + delta));
    }

    public static int pendingOreGet(VillageFaction f, String key) {
        return f == null || key == null ? 0 : Math.max(0, f.pendingOreCounts.getOrDefault(key, 0));
    }

    public static void pendingOreAdd(VillageFaction f, String key, int delta) {
        if (f == null || key == null || delta == 0) return;
        f.pendingOreCounts.put(key, Math.max(0, pendingOreGet(f, key) + delta));
    }

    public static void oreDebtAdd(VillageFaction f, String key, int delta) {
        if (f == null || key == null || delta == 0) return;
        f.oreDebt.put(key, Math.max(0, f.oreDebt.getOrDefault(key, 0) + delta));
    }

    // ----- moving real items -----------------------------------------------------------------

    /** Takes up to {@code units} of a family out of the faction's chests; returns the units removed
     *  (may exceed the request by less than one item's worth). */
    public static int removeUnits(ServerLevel level, VillageFaction faction, ResourceFamily family, int units) {
        int removed = 0;
        for (Container c : allChests(level, faction)) {
            for (int i = 0; i < c.m_6643_() && removed < units; i++) {
                ItemStack s = c.m_8020_(i);
                if (s.m_41619_()) continue;
                ProductionYields.Value v = ProductionYields.classify(s);
                if (v.kind != ProductionYields.Kind.FAMILY || v.family != family) continue;
                int per = Math.max(1, v.unitsPerItem);
                int items = Math.min(s.m_41613_(), (units - removed + per - 1) / per);
                s.m_41774_(items);
                if (s.m_41619_()) c.m_6836_(i, ItemStack.f_41583_);
                c.m_6596_();
                removed += items * per;
            }
            if (removed >= units) break;
        }
        return removed;
    }

    /** Takes up to {@code units} of a metal counter out of the faction's chests (its own items, or the item it is
     *  placed as); returns the units removed (may exceed the request by less than one item's worth). */
    public static int removeOreUnits(ServerLevel level, VillageFaction faction, String key, int units) {
        int removed = 0;
        Item item = oreItem(key);
        for (Container c : allChests(level, faction)) {
            for (int i = 0; i < c.m_6643_() && removed < units; i++) {
                ItemStack s = c.m_8020_(i);
                if (s.m_41619_() || !key.equals(counterOf(s)) && !s.m_150930_(item)) continue;
                int per = Math.max(1, ProductionYields.classify(s).unitsPerItem);
                int n = Math.min(s.m_41613_(), (units - removed + per - 1) / per);
                s.m_41774_(n);
                if (s.m_41619_()) c.m_6836_(i, ItemStack.f_41583_);
                c.m_6596_();
                removed += n * per;
            }
            if (removed >= units) break;
        }
        return removed;
    }

    /** Puts {@code units} of a family into the chests as its canonical item; returns units placed. */
    public static int placeCanonical(ServerLevel level, VillageFaction faction, List<Container> chests,
                                     ResourceFamily family, int units) {
        Item item = canonical(family);
        int per = Math.max(1, ProductionYields.classify(new ItemStack(item)).unitsPerItem);
        int items = units / per;
        if (items <= 0) return 0;
        return insertItems(level, faction, chests, item, items) * per;
    }

    /** Inserts {@code count} items into the chests (merging first, then empty slots); returns how many fit. */
    public static int insertItems(ServerLevel level, VillageFaction faction, List<Container> chests, Item item, int count) {
        int left = count;
        for (Container c : chests) {
            left -= insert(c, item, left);
            if (left <= 0) break;
        }
        return count - left;
    }

    /** Like {@link #insertItems} for items that are moved between chests, so no ledger changes;
     *  the source container is never a target. */
    public static int moveIntoNoLedger(List<Container> targets, Container from, Item item, int count) {
        int left = count;
        for (Container c : targets) {
            if (c == from) continue;
            left -= insert(c, item, left);
            if (left <= 0) break;
        }
        return count - left;
    }

    private static int insert(Container c, Item item, int count) {
        int left = count;
        int max = new ItemStack(item).m_41741_();
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (int i = 0; i < c.m_6643_() && left > 0; i++) {
                ItemStack s = c.m_8020_(i);
                if (pass == 0 && !s.m_41619_() && s.m_150930_(item) && !s.m_41782_() && s.m_41613_() < max) {
                    int n = Math.min(left, max - s.m_41613_());
                    s.m_41769_(n);
                    left -= n;
                } else if (pass == 1 && s.m_41619_()) {
                    int n = Math.min(left, max);
                    c.m_6836_(i, new ItemStack(item, n));
                    left -= n;
                }
            }
        }
        if (left != count) c.m_6596_();
        return count - left;
    }

    // ----- periodic sync ---------------------------------------------------------------------

    /** Materialises pending units into the chests and burns recorded debt out of them. */
    public static void tick(ServerLevel level) {
        if (level == null || !enabled()) return;
        boolean changed = false;
        for (VillageFaction faction : new ArrayList<>(VillageFactionManager.getAllFactions())) {
            if (faction == null || faction.id == null) continue;
            List<Container> chests = allChests(level, faction);
            if (chests.isEmpty()) continue;
            for (ResourceFamily family : ResourceFamily.values()) {
                int debt = faction.materialDebt.getOrDefault(family, 0);
                if (debt > 0) {
                    int removed = Math.min(debt, removeUnits(level, faction, family, debt));
                    if (removed > 0) { debtAdd(faction, family, -removed); changed = true; }
                }
                int pending = pendingGet(faction, family);
                if (pending > 0) {
                    int placed = placeCanonical(level, faction, chests, family, pending);
                    if (placed > 0) { pendingAdd(faction, family, -placed); changed = true; }
                }
            }
            for (String key : new ArrayList<>(faction.oreDebt.keySet())) {
                int debt = faction.oreDebt.getOrDefault(key, 0);
                if (debt <= 0) continue;
                int removed = removeOreUnits(level, faction, key, debt);
                if (removed > 0) { oreDebtAdd(faction, key, -removed); changed = true; }
            }
            for (String key : new ArrayList<>(faction.pendingOreCounts.keySet())) {
                int pending = pendingOreGet(faction, key);
                Item item = oreItem(key);
                if (pending <= 0 || item == null) continue;
                int placed = insertItems(level, faction, chests, item, pending);
                if (placed > 0) { pendingOreAdd(faction, key, -placed); changed = true; }
            }
        }
        if (changed) VillageFactionSaveData.get(level).m_77762_();
    }

    /** Nothing is cached across worlds; kept for the world-unload reset list. */
    public static void reset() {
    }

    // ----- helpers ---------------------------------------------------------------------------

    private static List<Container> allChests(ServerLevel level, VillageFaction faction) {
        List<Container> out = new ArrayList<>();
        if (level == null || faction == null || faction.id == null) return out;
        List<BlockPos> centers = VillageClaimIntegration.getCentersForFaction(level, faction.id);
        if ((centers == null || centers.isEmpty()) && faction.center != null) centers = List.of(faction.center);
        if (centers == null) return out;
        for (BlockPos center : centers)
            for (Container c : chestsOf(level, center).chests)
                if (!out.contains(c)) out.add(c);
        return out;
    }

    /** The item a metal counter is placed as: the merchant's item for its key, else the vanilla item of that name. */
    private static Item oreItem(String key) {
        Item item = MerchantResources.weaponItem(key);
        return item != null ? item : MerchantResources.weaponItem("minecraft:" + key);
    }

    private static String counterOf(ItemStack s) {
        ProductionYields.Value v = ProductionYields.classify(s);
        if (v.kind == ProductionYields.Kind.ORE) return ProductionYields.itemId(s);
        if (v.kind == ProductionYields.Kind.COUNT) return v.counterKey;
        return null;
    }

    /** The item a family is placed as. */
    public static Item canonical(ResourceFamily family) {
        return switch (family) {
            case WOOD -> Items.f_42647_;   // oak planks
            case STONE -> Items.f_42594_;  // cobblestone
            case SAND -> Items.f_41830_;   // sand
            case WOOL -> Items.f_41870_;   // white wool
        };
    }
}
