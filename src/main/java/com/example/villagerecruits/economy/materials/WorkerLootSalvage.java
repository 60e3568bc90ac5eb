package com.example.villagerecruits.economy.materials;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.special.SpecialFactionManager;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.scores.Team;

/**
 * Salvages gear carried by village-faction workers: armor, swords, bows,
 * crossbows and shields found in a worker's inventory or worn slots are removed
 * and credited to the faction's material or equipment stock.
 *
 * <p>Yields are flat per item, multiplied by {@code WORKER_SALVAGE_RATE} and
 * then scaled by {@link SpecialFactionManager#scaleCost}.
 */
public final class WorkerLootSalvage {

    private WorkerLootSalvage() {}

    private static final EquipmentSlot[] WORN = new EquipmentSlot[] {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND };

    public static void tick(ServerLevel level) {
        if (level == null) return;
        if (!VRConfig.COMMON.WORKER_SALVAGE_ENABLED.get()) return;
        for (Entity entity : level.m_142646_().m_142273_()) {
            if (!(entity instanceof AbstractWorkerEntity worker)) continue;
            if (!worker.m_6084_() || worker.m_213877_()) continue; // only living, not removed workers
            // Only workers owned by the village fake owner belong to a village faction.
            if (!VillageFactionManager.FAKE_OWNER.equals(worker.getOwnerUUID())) continue;
            VillageFaction faction = factionOf(worker);
            if (faction == null) continue;
            salvage(level, faction, worker);
        }
    }

    private static VillageFaction factionOf(AbstractWorkerEntity worker) {
        Team team = worker.m_5647_();
        if (team == null) return null;
        return VillageFactionManager.getFaction(team.m_5758_());
    }

    private static void salvage(ServerLevel level, VillageFaction faction, AbstractWorkerEntity worker) {
        SimpleContainer inv = worker.getInventory();
        if (inv != null) {
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack stack = inv.m_8020_(i);
                if (stack.m_41619_() || !isSalvageable(stack)) continue;
                if (!creditGear(level, faction, stack, false)) continue;
                inv.m_6836_(i, ItemStack.f_41583_);
            }
        }
        for (EquipmentSlot slot : WORN) {
            ItemStack stack = worker.m_6844_(slot);
            if (stack.m_41619_() || !isSalvageable(stack)) continue;
            if (!creditGear(level, faction, stack, false)) continue;
            worker.m_8061_(slot, ItemStack.f_41583_);
        }
    }

    private static boolean isSalvageable(ItemStack stack) {
        Item item = stack.m_41720_();
        return item instanceof ArmorItem || item instanceof SwordItem
                || item instanceof BowItem || item instanceof CrossbowItem
                || item instanceof ShieldItem;
    }

    private static void credit(ServerLevel level, VillageFaction faction, ItemStack stack) {
        creditGear(level, faction, stack, false);
    }

    /**
     * Credits recovered corpse gear. Unlike {@link #credit}, metal is booked via
     * {@link VillageEquipmentStock#addRefund}, so it is not reported as income.
     * Returns false when the item has no salvage yield.
     */
    public static boolean creditCorpseGear(ServerLevel level, VillageFaction faction, ItemStack stack) {
        return creditGear(level, faction, stack, true);
    }

    private static boolean creditGear(ServerLevel level, VillageFaction faction, ItemStack stack, boolean refund) {
        Yield entry = yieldOf(stack.m_41720_());
        if (entry == null) return false;
        int total = entry.amount * Math.max(1, stack.m_41613_());
        double rate = VRConfig.COMMON.WORKER_SALVAGE_RATE.get();
        int amount = (int) Math.floor(total * rate);
        // Special factions scale the salvaged amount.
        amount = SpecialFactionManager.scaleCost(faction, amount);
        if (amount <= 0) return true; // salvageable, but nothing left to credit
        if (entry.family != null) {
            VillageMaterialStock.add(level, faction, entry.family, amount);
        } else if (refund) {
            VillageEquipmentStock.addRefund(level, faction, entry.counterKey, amount);
        } else {
            VillageEquipmentStock.add(level, faction, entry.counterKey, amount);
        }
        return true;
    }

    /** One salvage line: a material family OR a concrete metal counter key. */
    private static final class Yield {
        final ResourceFamily family; // when set, credit the family store
        final String counterKey;
        final int amount;
        Yield(ResourceFamily family, String counterKey, int amount) {
            this.family = family; this.counterKey = counterKey; this.amount = amount;
        }
        static Yield fam(ResourceFamily f, int a) { return new Yield(f, null, a); }
        static Yield key(String k, int a) { return new Yield(null, k, a); }
    }

    private static Yield yieldOf(Item item) {
        if (item == Items.f_42407_) return Yield.key("leather", 5);        // leather helmet
        if (item == Items.f_42408_) return Yield.key("leather", 8);        // chestplate
        if (item == Items.f_42462_) return Yield.key("leather", 7);        // leggings
        if (item == Items.f_42463_) return Yield.key("leather", 4);        // boots
        if (item == Items.f_42464_) return Yield.key("copper_ingot", 5);   // chainmail helmet
        if (item == Items.f_42465_) return Yield.key("copper_ingot", 8);   // chestplate
        if (item == Items.f_42466_) return Yield.key("copper_ingot", 7);   // leggings
        if (item == Items.f_42467_) return Yield.key("copper_ingot", 4);   // boots
        if (item == Items.f_42468_) return Yield.key("iron_ingot", 5);     // iron helmet
        if (item == Items.f_42469_) return Yield.key("iron_ingot", 8);     // chestplate
        if (item == Items.f_42470_) return Yield.key("iron_ingot", 7);     // leggings
        if (item == Items.f_42471_) return Yield.key("iron_ingot", 4);     // boots
        if (item == Items.f_42476_) return Yield.key("gold_ingot", 5);     // gold helmet
        if (item == Items.f_42477_) return Yield.key("gold_ingot", 8);     // chestplate
        if (item == Items.f_42478_) return Yield.key("gold_ingot", 7);     // leggings
        if (item == Items.f_42479_) return Yield.key("gold_ingot", 4);     // boots
        if (item == Items.f_42472_ || item == Items.f_42480_) return Yield.key("minecraft:diamond", 5);
        if (item == Items.f_42473_ || item == Items.f_42481_) return Yield.key("minecraft:diamond", 8);
        if (item == Items.f_42474_ || item == Items.f_42482_) return Yield.key("minecraft:diamond", 7);
        if (item == Items.f_42475_ || item == Items.f_42483_) return Yield.key("minecraft:diamond", 4);
        if (item == Items.f_42420_) return Yield.fam(ResourceFamily.WOOD, 2); // wooden sword
        if (item == Items.f_42425_) return Yield.fam(ResourceFamily.STONE, 2); // stone sword
        if (item == Items.f_42383_) return Yield.key("iron_ingot", 2);     // iron sword
        if (item == Items.f_42430_) return Yield.key("gold_ingot", 2);     // gold sword
        if (item == Items.f_42388_ || item == Items.f_42393_) return Yield.key("minecraft:diamond", 2);
        if (item == Items.f_42411_) return Yield.fam(ResourceFamily.WOOD, 3);  // bow
        if (item == Items.f_42717_) return Yield.fam(ResourceFamily.WOOD, 3);  // crossbow
        if (item == Items.f_42740_) return Yield.fam(ResourceFamily.WOOD, 6);  // shield
        return null;
    }
}
