/*
 * Tests the village economy on a running test server. The periodic physical sync settles pending
 * amounts and debts in real containers. The treasury and construction points are spent within
 * their floor and ceiling. The equipment tier follows the metal held. Merchant data, auto-sell and
 * orders behave as configured. Most tests call TestServer.start() and then advance time with
 * TestServer.ticks, so each assertion reads the state after a known number of ticks. Config values
 * a test changes are put back in a finally block, so a failing assertion does not leave them
 * changed for later tests.
 */
package com.example.villagerecruits.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.FamilyBill;
import com.example.villagerecruits.economy.materials.PlayerStorageChest;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillagePhysicalStock;
import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.C2SMerchantAutoSell;
import com.example.villagerecruits.network.C2SMerchantBuy;
import com.example.villagerecruits.network.C2SMerchantOrder;
import com.example.villagerecruits.network.VRNetwork;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.talhanation.recruits.FactionEvents;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.scores.Scoreboard;

import org.junit.jupiter.api.Test;

/** Village economy: the physical stock in real containers, treasury and chest spending, tiers, the merchant's data. */
class EconomyRulesTest {

    /** A chest placed in the test world: a block entity that is a container. */
    static final class Crate extends BlockEntity implements Container {
        /**
         * The 27 slots hold the crate's items, and each Container method below forwards to them.
         * The sync code and the assertions therefore read and write the same slots.
         */
        final SimpleContainer inv = new SimpleContainer(27);
        /**
         * No block entity type is given, only the position and the block's default state.
         */
        Crate(BlockPos pos) { super(null, pos, Blocks.f_50087_.m_49966_()); }
        /**
         * Counting calls made on the crate, such as m_18947_, are not defined here, so they come
         * from an inherited default and read through these forwarded slot methods.
         */
        public int m_6643_() { return inv.m_6643_(); }
        public ItemStack m_8020_(int slot) { return inv.m_8020_(slot); }
        public void m_6836_(int slot, ItemStack stack) { inv.m_6836_(slot, stack); }
        public void m_6596_() {}
        public void m_6211_() { inv.m_6211_(); }
    }

    @Test
    void physicalStockSyncPlacesPendingAndBurnsDebtInTheVillageChests() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        // The crate sits two blocks east of a center used by no other test. PlayerStorageChest.add
        // names it a storage chest of the village, so the sync has a designated container to place
        // items into and take them from.
        BlockPos center = new BlockPos(2000, 64, 2000);
        VillageFaction f = VillageFactionManager.getOrCreate("econ_physical");
        f.center = center;
        BlockPos at = center.m_7918_(2, 0, 0);
        Crate crate = new Crate(at);
        level.setBlockEntity(crate);
        PlayerStorageChest.add(level, center, at);
        // Ten items are stocked in slot 0 so the stone debt of 4 can be paid from them, leaving 10
        // - 4 = 6 after the sync.
        crate.m_6836_(0, new ItemStack(Items.f_42594_, 10));
        // Queued before the sync: 8 sand waiting to be placed, a stone debt of 4, and 3 iron and 2
        // coal added to equipment stock. The checks after the ticks expect all four to be settled
        // in the crate, not left pending.
        VillagePhysicalStock.pendingAdd(f, ResourceFamily.SAND, 8);
        VillagePhysicalStock.debtAdd(f, ResourceFamily.STONE, 4);
        VillageEquipmentStock.add(level, f, "iron_ingot", 3);
        VillageEquipmentStock.add(level, f, "coal", 2);

        // Waits one sync cycle: a quarter of the configured interval (at least 1), plus one tick.
        // An interval of 200 gives 200 / 4 + 1 = 51 ticks; with integer division, an interval of 3
        // gives max(1, 0) + 1 = 2.
        TestServer.ticks(Math.max(1, VRConfig.COMMON.PHYSICAL_SYNC_INTERVAL_TICKS.get() / 4) + 1);

        // After one cycle the pending and debt counters read zero and the crate holds the results.
        assertEquals(0, VillagePhysicalStock.pendingGet(f, ResourceFamily.SAND));
        assertEquals(0, (int) f.materialDebt.getOrDefault(ResourceFamily.STONE, 0));
        assertEquals(8, crate.m_18947_(Items.f_41830_), "pending sand placed as sand");
        assertEquals(6, crate.m_18947_(Items.f_42594_), "debt taken out as cobblestone");
        assertEquals(0, VillagePhysicalStock.pendingOreGet(f, "iron_ingot"));
        assertEquals(3, crate.m_18947_(Items.f_42416_), "pending iron placed as iron ingots");
        assertEquals(2, crate.m_18947_(Items.f_42413_), "pending coal placed as coal");
        // Spending 2 of the 3 placed ingots takes them back out of the crate, leaving 1, and
        // creates no ore debt because the placed items covered it.
        assertTrue(VillageEquipmentStock.spend(level, f, "iron_ingot", 2));
        assertEquals(1, crate.m_18947_(Items.f_42416_), "a spend takes the placed ingots back out");
        assertEquals(0, (int) f.oreDebt.getOrDefault("iron_ingot", 0));
        // A hay bale holds nine grain: a spend of two takes one bale and keeps the other seven.
        crate.m_6836_(5, new ItemStack(Items.f_42129_, 1));
        // The grain count is set by hand to 9 to match the single bale put in slot 5.
        f.oreCounts.put("food_grain", 9);
        // The spend can only take the bale whole, so the 9 - 2 = 7 surplus grain is recorded as
        // pending for a later sync to place.
        assertTrue(VillageEquipmentStock.spend(level, f, "food_grain", 2));
        assertEquals(0, crate.m_18947_(Items.f_42129_));
        assertEquals(7, VillagePhysicalStock.pendingOreGet(f, "food_grain"), "the bale's other seven grain kept");
    }

    @Test
    void aPlayerVillageSpendsFromAnUndesignatedChestOnlyWithAutoCountClaimChests() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        VillageFaction f = VillageFactionManager.getOrCreate("econ_claim_chests");
        f.center = new BlockPos(3000, 64, 3000);
        // This chest is not registered with PlayerStorageChest, so it can only count if the
        // auto-claim option treats chests inside the village as the village's. A block is set at
        // the position before the crate is attached.
        BlockPos at = f.center.m_7918_(5, 0, 5);
        level.m_7731_(at, Blocks.f_50087_.m_49966_(), 3);
        Crate crate = new Crate(at);
        level.setBlockEntity(crate);
        crate.m_6836_(0, new ItemStack(Items.f_42594_, 10));
        // The stone debt gives the sync something to take: the count stays 10 while auto-claim is
        // off and drops to 10 - 4 = 6 once it is on.
        VillagePhysicalStock.debtAdd(f, ResourceFamily.STONE, 4);
        int period = Math.max(1, VRConfig.COMMON.PHYSICAL_SYNC_INTERVAL_TICKS.get() / 4) + 1;
        // The option is off for one cycle only. The finally block turns it back on even if ticking
        // throws, and that also sets up the second cycle below.
        VRConfig.COMMON.STORAGE_AUTO_CLAIM_CHESTS.set(false);
        try {
            TestServer.ticks(period);
        } finally {
            VRConfig.COMMON.STORAGE_AUTO_CLAIM_CHESTS.set(true);
        }
        assertEquals(10, crate.m_18947_(Items.f_42594_), "off: only /vrsetstorage chests are the village's");
        TestServer.ticks(period);
        assertEquals(6, crate.m_18947_(Items.f_42594_), "on: the chest in the village counts");
        assertEquals(0, (int) f.materialDebt.getOrDefault(ResourceFamily.STONE, 0));
    }

    @Test
    void aProductionSiteDepositChestIsNoWarehouseChest() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        VillageFaction f = VillageFactionManager.getOrCreate("village_econ_site");
        f.center = new BlockPos(4000, 64, 4000);
        // The anchor is 30 blocks east of the center and its deposit chest one block off
        // diagonally. The store chest is 30 blocks west, so both lie about 30 blocks out and
        // distance alone does not tell them apart; only the registered site does.
        BlockPos anchor = f.center.m_7918_(30, 0, 0);
        BlockPos deposit = anchor.m_7918_(1, 0, 1), store = f.center.m_7918_(-30, 0, 0);
        Crate depositCrate = new Crate(deposit), storeCrate = new Crate(store);
        for (BlockPos at : new BlockPos[]{deposit, store}) level.m_7731_(at, Blocks.f_50087_.m_49966_(), 3);
        level.setBlockEntity(depositCrate);
        level.setBlockEntity(storeCrate);
        // Registering the site is what sets the deposit chest apart. The finally block removes the
        // site again, so later scans near this center do not meet it.
        VillageProductionManager.registerSite(level, f.id, f.center, anchor, ProductionSubtype.MINE);
        try {
            // chestsOf scans from the village center and returns the chests whose contents count
            // as village stock.
            VillagePhysicalStock.ChestScan scan = VillagePhysicalStock.chestsOf(level, f.center);
            assertTrue(scan.chests.contains(storeCrate));
            assertFalse(scan.chests.contains(depositCrate), "the deposit chest would be credited again each cycle");
        } finally {
            VillageProductionManager.removeSiteAt(level, anchor);
        }
    }

    @Test
    void treasuryKeepsItsReserveAndConstructionChestItsCeiling() {
        // Built directly with the constructor, without starting the test server.
        VillageFaction f = new VillageFaction("econ_spend");
        // With one recruit, the reserve floor is exactly one ECONOMY_RESERVE_PER_RECRUIT.
        f.recruits.add(UUID.randomUUID());
        int floor = VRConfig.COMMON.ECONOMY_RESERVE_PER_RECRUIT.get();
        assertEquals(floor, VillageEconomySpend.reserveFloor(f));
        // With floor + 10 points, a spend of 11 would leave floor - 1 and is refused with the
        // points unchanged. A spend of 10 lands exactly on the floor and is allowed.
        f.economyPoints = floor + 10;
        assertFalse(VillageEconomySpend.spend(f, 11), "would dip into the reserve");
        assertEquals(floor + 10, f.economyPoints);
        assertTrue(VillageEconomySpend.spend(f, 10));
        assertEquals(floor, f.economyPoints);

        // Construction spends have no reserve: 6 out of 5 is refused, and 5 out of 5 empties the
        // chest to 0. These calls pass a null level and still take effect.
        f.constructionPoints = 5;
        assertFalse(VillageConstructionSpend.spend(null, f, 6));
        assertEquals(5, f.constructionPoints);
        assertTrue(VillageConstructionSpend.spend(null, f, 5));
        assertEquals(0, f.constructionPoints);
        int max = VRConfig.COMMON.MAX_CONSTRUCTION_POINTS.get();
        // Starting one below the maximum, a refund of 50 would reach max + 49 but stops at max.
        f.constructionPoints = max - 1;
        VillageConstructionSpend.refund(null, f, 50);
        assertEquals(max, f.constructionPoints, "a refund stops at the chest's ceiling");
        // With cheatMode on, a spend of twice the maximum still succeeds and the points stay at
        // max.
        f.cheatMode = true;
        assertTrue(VillageConstructionSpend.spend(null, f, max * 2));
        assertEquals(max, f.constructionPoints, "cheat mode pays nothing");

        // A new bill is empty. Three free blocks cost 3 times BLOCK_BASE_COST rounded up, so a
        // base cost of 1.5 gives ceil(4.5) = 5, and they make the bill non-empty.
        FamilyBill bill = new FamilyBill();
        assertTrue(bill.isEmpty());
        bill.freeBlocks = 3;
        assertEquals((int) Math.ceil(3 * VRConfig.COMMON.BLOCK_BASE_COST.get()), bill.freeMoneyCost());
        assertFalse(bill.isEmpty());
        // parse strips the surrounding spaces and accepts the lowercase name.
        assertEquals(ResourceFamily.WOOL, ResourceFamily.parse(" wool "));
    }

    @Test
    void equipmentTierFollowsTheMetalHeld() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        VillageFaction f = VillageFactionManager.getOrCreate("econ_tiers");
        // With no metal held the tier is 1. One copper ingot raises it to 2 and one diamond to 3,
        // so a single unit of the item is enough. Copper is keyed by a bare name, the diamond by
        // its namespaced id.
        assertEquals(1, VillageEquipmentTiers.bestTierFor(f));
        VillageEquipmentStock.add(level, f, "copper_ingot", 1);
        assertEquals(2, VillageEquipmentTiers.bestTierFor(f));
        VillageEquipmentStock.add(level, f, "minecraft:diamond", 1);
        assertEquals(3, VillageEquipmentTiers.bestTierFor(f));
        // Lowering MAX_TIER to 2 caps the result even though a diamond is held; the finally block
        // sets 3 again.
        VRConfig.COMMON.MAX_TIER.set(2);
        try {
            assertEquals(2, VillageEquipmentTiers.bestTierFor(f), "never above maxTier");
        } finally {
            VRConfig.COMMON.MAX_TIER.set(3);
        }
    }

    @Test
    void merchantDataSurvivesSaveAndLoadAndPricesRecruitTax() {
        UUID merchant = UUID.randomUUID();
        // Every kind of merchant setting is filled for one center key and one shop id before
        // saving, so the round trip below covers each field. The null level does not stop the
        // values from being stored.
        long key = 12345L;
        MerchantData.records(key).add(new MerchantData.Rec(merchant, MerchantData.Cat.WEAPON, 77L));
        MerchantData.addPendingEmeralds(null, key, 9);
        MerchantData.setPrice(null, "econ_shop", "iron_ingot", 6);
        MerchantData.setReserve(null, "econ_shop", "iron_ingot", 32);
        MerchantData.setShopEnabled(null, "econ_shop", "WOOD", true);
        MerchantData.setExtraResource(null, "econ_shop", "minecraft:diamond", true);
        MerchantData.setRecruitTax(null, "econ_shop", "bowman", 7);
        MerchantData.setEmeraldFloor(null, merchant, 20);

        // reset clears the data held in memory, shown by pending emeralds reading 0, so everything
        // read after load can only come from the tag.
        CompoundTag tag = new CompoundTag();
        MerchantData.save(tag);
        MerchantData.reset();
        assertEquals(0, MerchantData.pendingEmeralds(key));
        MerchantData.load(tag);

        MerchantData.Rec r = MerchantData.recordByUuid(merchant);
        assertEquals(MerchantData.Cat.WEAPON, r.cat);
        assertEquals(77L, r.deadSince);
        // centerOf maps the merchant's uuid back to the key its record was added under.
        assertEquals(key, MerchantData.centerOf(merchant));
        assertEquals(9, MerchantData.pendingEmeralds(key));
        assertEquals(6, MerchantData.priceFor(null, "econ_shop", "iron_ingot"));
        assertEquals(6, MerchantData.sellPriceFor(null, "econ_shop", "iron_ingot"), "sell price falls back to the buy price");
        assertEquals(32, MerchantData.reserveFor("econ_shop", "iron_ingot"));
        assertTrue(MerchantData.shopEnabled("econ_shop", "WOOD"));
        assertTrue(MerchantData.extraResources("econ_shop").contains("minecraft:diamond"));
        assertEquals(7, MerchantData.recruitTaxFor("econ_shop", "bowman"));
        assertEquals(20, MerchantData.emeraldFloorFor(merchant));

        // Unset tax: half the patrol price, none for classes never patrol-bought, capped.
        assertEquals(10, MerchantData.recruitTaxFor("econ_other", "horseman"));
        assertEquals(0, MerchantData.recruitTaxFor("econ_other", "captain"));
        // A tax of 100000 is set explicitly and still reads back as RECRUIT_TAX_MAX, so the cap
        // applies to set values as well as derived ones.
        MerchantData.setRecruitTax(null, "econ_other", "nomad", 100_000);
        assertEquals(VRConfig.COMMON.RECRUIT_TAX_MAX.get(), MerchantData.recruitTaxFor("econ_other", "nomad"));
    }

    /** Makes the test player the leader of a fresh player faction centred at {@code center}. */
    static VillageFaction leaderOf(String id, BlockPos center) throws Exception {
        TestServer.start();
        ServerPlayer sp = TestServer.player();
        Scoreboard board = TestServer.overworld().m_6188_();
        // Puts the player on a scoreboard team named by id and registers a recruits-mod team of
        // that id with the player as leader, so the player's requests in the tests act for this
        // faction.
        board.m_6546_(sp.m_6302_(), board.m_83492_(id));
        FactionEvents.recruitsFactionManager.addTeam(id, id, sp.m_20148_(), sp.m_6302_(), null, (byte) 0, null);
        VillageFaction f = VillageFactionManager.getOrCreate(id);
        f.center = center;
        return f;
    }

    /**
     * Counts a village's emeralds as those spendable in its loaded merchants plus those pending
     * under its center key. Emeralds therefore count whether or not they have reached a merchant
     * yet.
     */
    static int treasury(ServerLevel level, VillageFaction f) {
        return VillageMerchantManager.loadedSpendableEmeralds(level, f)
                + MerchantData.pendingEmeralds(VillageFaction.centerKey(f.center));
    }

    @Test
    void autoSellSellsTheSurplusAboveItsThresholdToANeedyNeighbourForEmeralds() throws Exception {
        // The buyer village is 100 blocks east of the seller, as the neighbour the auto-sell pass
        // sells to.
        VillageFaction seller = leaderOf("econ_seller", new BlockPos(-30000, 64, -30000));
        VillageFaction buyer = VillageFactionManager.getOrCreate("village_econ_buyer");
        buyer.center = new BlockPos(-29900, 64, -30000);
        ServerLevel level = TestServer.overworld();
        VillageEquipmentStock.add(level, seller, "iron_ingot", 100);
        // Of the 100 iron held, a threshold of 40 leaves 60 to sell. The reserve of 10 lies below
        // the threshold.
        MerchantData.setReserve(level, seller.id, "iron_ingot", 10);
        VRNetwork.CHANNEL.sendToServer(new C2SMerchantAutoSell("iron_ingot", true, 40));
        // Shortening the interval to 100 ticks puts one pass inside the 100 ticks run below; 1200
        // is set again afterwards.
        VRConfig.COMMON.MERCHANT_AUTOSELL_INTERVAL_TICKS.set(100);
        try {
            TestServer.ticks(100);
        } finally {
            VRConfig.COMMON.MERCHANT_AUTOSELL_INTERVAL_TICKS.set(1200);
        }
        assertEquals(40, VillageEquipmentStock.plain(seller, "iron_ingot"), "sold down to the threshold");
        assertEquals(60, VillageEquipmentStock.plain(buyer, "iron_ingot"));
        // 60 iron at 2 per emerald gives 30 emeralds.
        assertEquals(30, treasury(level, seller), "the AI village's price: 2 iron an emerald");
    }

    @Test
    void aMerchantKeepsHisEmeraldFloorFromAutoSales() throws Exception {
        BlockPos center = new BlockPos(-20000, -60, -20000);
        // The player stands ten blocks from the seller's center. The merchants are later fetched
        // from the level by uuid, so they have to be present there.
        TestServer.command("tp -20000 -60 -19990");
        VRConfig.COMMON.MERCHANT_TRADE_SLOTS.set(2); // a building and a weapon merchant
        VillageFaction seller = leaderOf("econ_floor", center);
        VillageFaction buyer = VillageFactionManager.getOrCreate("village_econ_floor_buyer");
        buyer.center = new BlockPos(-19900, 64, -20000);
        ServerLevel level = TestServer.overworld();
        try {
            // Forty ticks let the village take on its merchants; the records under the seller's
            // center key must then number exactly two.
            TestServer.ticks(40);
            java.util.List<MerchantData.Rec> merchants = MerchantData.records(VillageFaction.centerKey(center));
            assertEquals(2, merchants.size());
            // theirs is the buyer village's first merchant. Its floor of 7 is set directly; the
            // player's request to set it to 0 must not change it, while the same kind of request
            // sets 5 on the player's own second merchant. ticks(0) lets the queued requests be
            // handled without advancing time.
            UUID theirs = MerchantData.records(VillageFaction.centerKey(buyer.center)).get(0).uuid;
            MerchantData.setEmeraldFloor(level, theirs, 7);
            VRNetwork.CHANNEL.sendToServer(new com.example.villagerecruits.network.C2SMerchantSetEmeraldFloor(theirs, 0));
            VRNetwork.CHANNEL.sendToServer(new com.example.villagerecruits.network.C2SMerchantSetEmeraldFloor(merchants.get(1).uuid, 5));
            TestServer.ticks(0);
            assertEquals(7, MerchantData.emeraldFloorFor(theirs), "another faction's merchant keeps his floor");
            assertEquals(5, MerchantData.emeraldFloorFor(merchants.get(1).uuid));
            VillageEquipmentStock.add(level, seller, "iron_ingot", 100);
            MerchantData.setReserve(level, seller.id, "iron_ingot", 10);
            VRNetwork.CHANNEL.sendToServer(new C2SMerchantAutoSell("iron_ingot", true, 40));
            // The command runs the auto-sell pass at once; the purses are checked without further
            // ticks.
            TestServer.command("vrautosell");
            // purse counts one kind of item in a merchant entity's inventory, looking the entity
            // up by its uuid.
            java.util.function.ToIntFunction<MerchantData.Rec> purse = r -> ((com.talhanation.workers.entities.MerchantEntity)
                    level.m_8791_(r.uuid)).getInventory().m_18947_(Items.f_42616_);
            // The 30 emeralds from selling 60 iron fill merchant 1 up to its floor of 5 first, and
            // the remaining 25 go to merchant 0.
            assertEquals(5, purse.applyAsInt(merchants.get(1)), "his floor first");
            assertEquals(25, purse.applyAsInt(merchants.get(0)), "the rest to the other merchant");
        } finally {
            VRConfig.COMMON.MERCHANT_TRADE_SLOTS.set(16);
        }
    }

    @Test
    void theBuyTabShowsWhatTheMerchantDoesNotSellAndABuySaysWhyItTookNothing() throws Exception {
        TestServer.start();
        // The player joins the founded village's team so the buy request below is made as one of
        // its members.
        VillageFaction village = TestServer.foundVillage(new BlockPos(-50005, -60, -50005), 3);
        TestServer.command("team join " + village.id);
        VRNetwork.CHANNEL.sendToServer(new C2SMerchantBuy("WOOD", 5));
        // ticks(0) returns the messages the player received, checked below for the reason nothing
        // was bought.
        java.util.List<String> said = TestServer.ticks(0);
        // The WOOD row is taken from the latest merchant data the client received.
        var wood = com.example.villagerecruits.network.S2CMerchantData.latest.rows.stream()
                .filter(r -> r.key().equals("WOOD")).findFirst().orElseThrow();
        assertEquals(com.example.villagerecruits.economy.merchant.MerchantPricing.CLOSED, wood.sellPrice(),
                "an AI village never sells its building material");
        assertTrue(said.contains("[Merchant] Nothing bought: the merchant does not sell Wood."), said.toString());
    }

    @Test
    void anOrderIsMadeFromStockAboveTheReserveAndRestockedAfterASale() throws Exception {
        VillageFaction f = leaderOf("econ_orders", new BlockPos(-40000, 64, -40000));
        ServerLevel level = TestServer.overworld();
        String helmet = "minecraft:chainmail_helmet"; // 5 copper ingots each
        // 11 copper with a reserve of 1 leaves 10 to use, exactly enough for two helmets at 5
        // each.
        VillageEquipmentStock.add(level, f, "copper_ingot", 11);
        MerchantData.setReserve(level, f.id, "copper_ingot", 1);
        VRNetwork.CHANNEL.sendToServer(new C2SMerchantOrder(helmet, 2));
        TestServer.ticks(0);
        // The order for 2 is stored under the faction id as soon as the request is handled.
        assertEquals(2, MerchantData.orders(f.id).get(helmet));
        VRConfig.COMMON.MERCHANT_ORDER_INTERVAL_TICKS.set(20);
        try {
            // With a 20-tick interval, 60 ticks give three passes. One helmet a pass reaches 2
            // after two passes, the third makes none, and 11 - 10 = 1 copper remains.
            TestServer.ticks(60);
            assertEquals(2, VillageEquipmentStock.plain(f, helmet), "one a pass, stopping at the order");
            assertEquals(1, VillageEquipmentStock.plain(f, "copper_ingot"), "the reserve is never spent");

            // The helmet is opened for sale at 1 emerald and the player is given exactly 1
            // emerald.
            MerchantData.setShopEnabled(level, f.id, helmet, true);
            MerchantData.setPrice(level, f.id, helmet, 1);
            TestServer.player().m_150109_().m_36054_(new ItemStack(Items.f_42616_, 1));
            VRNetwork.CHANNEL.sendToServer(new C2SMerchantBuy(helmet, 1));
            TestServer.ticks(0);
            assertEquals(1, TestServer.player().m_150109_().m_18947_(Items.f_42464_));
            assertEquals(0, TestServer.player().m_150109_().m_18947_(Items.f_42616_));
            assertEquals(1, treasury(level, f));
            // After the sale the stock is one below the order. 5 more copper over the reserve pays
            // for one helmet, and one 20-tick pass makes it.
            VillageEquipmentStock.add(level, f, "copper_ingot", 5);
            TestServer.ticks(20);
            assertEquals(2, VillageEquipmentStock.plain(f, helmet), "restocked after the sale");
        } finally {
            VRConfig.COMMON.MERCHANT_ORDER_INTERVAL_TICKS.set(200);
        }
    }
}
