package com.example.villagerecruits.events;

import com.example.villagerecruits.armory.ArmorKit;
import com.example.villagerecruits.armory.ArmoryAccess;
import com.example.villagerecruits.armory.ArmoryIds;
import com.example.villagerecruits.armory.ArmorySlot;
import com.example.villagerecruits.armory.TechRequirements;
import com.example.villagerecruits.armory.WeaponChoice;
import com.example.villagerecruits.curios.CuriosBridge;
import com.example.villagerecruits.economy.VillageEquipmentTiers;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.CommanderEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Equips village recruits from their faction's real metal stock. Iron gear is
 * paid in iron ingots (what its recipe takes) and handed back as ingots when it
 * is refunded; stone and leather gear is free. Each pass's decisions are kept
 * as a log per faction for /village evolution.
 */
public final class VillageRecruitEvolution {
    private VillageRecruitEvolution() {}

    private static final String IRON = "iron_ingot";
    private static final Map<String, String> LAST_LOG = new ConcurrentHashMap<>();

    /** Which armory slots a faction pin filled, so the caller leaves them alone. */
    public record ArmoryPins(boolean mainHand, boolean offhand) {}

    /** Iron ingots an item costs; 0 for anything not made of iron. */
    private static int ironCost(Item item) {
        if (item == Items.f_42383_) return 2;          // iron sword
        if (item == Items.f_42468_) return 5;          // iron helmet
        if (item == Items.f_42469_) return 8;          // iron chestplate
        if (item == Items.f_42470_) return 7;          // iron leggings
        if (item == Items.f_42471_) return 4;          // iron boots
        return 0;
    }

    /** The kit of a tier: 3 full iron, 2 iron sword and helmet/boots, 1 stone sword and leather, 0 wooden sword. */
    private static List<Item> kitOf(int tier) {
        if (tier >= 3) return List.of(Items.f_42383_, Items.f_42468_, Items.f_42469_, Items.f_42470_, Items.f_42471_);
        if (tier == 2) return List.of(Items.f_42383_, Items.f_42468_, Items.f_42407_, Items.f_42462_, Items.f_42471_);
        if (tier == 1) return List.of(Items.f_42425_, Items.f_42407_, Items.f_42408_, Items.f_42462_, Items.f_42463_);
        return List.of(Items.f_42420_);
    }

    /** Buys a kit of {@code tier} for a recruit that exists only on paper; a piece the stock cannot pay is left out. */
    public static List<ItemStack> buyAbstractKit(ServerLevel level, VillageFaction faction, int tier) {
        List<ItemStack> kit = new ArrayList<>();
        StringBuilder log = new StringBuilder("kit tier ").append(tier).append(':');
        for (Item item : kitOf(tier)) {
            int cost = ironCost(item);
            if (cost > 0 && !VillageEquipmentStock.spend(level, faction, IRON, cost)) {
                log.append(' ').append(item).append("=unaffordable");
                continue;
            }
            kit.add(new ItemStack(item));
            log.append(' ').append(item);
        }
        if (faction != null) LAST_LOG.put(faction.id, log.toString());
        return kit;
    }

    /** Hands a kit's metal back to the faction. */
    public static void refundAbstractKit(ServerLevel level, VillageFaction faction, List<ItemStack> kit) {
        if (faction == null || kit == null) return;
        for (ItemStack st : kit) {
            if (st != null && !st.m_41619_()) refundOldGear(level, faction, st, false, new StringBuilder());
        }
    }

    /** Refunds one replaced or surplus piece; {@code worn} halves the return for gear that was used. */
    public static void refundOldGear(ServerLevel level, VillageFaction faction, ItemStack st, boolean worn, StringBuilder log) {
        if (faction == null || st == null || st.m_41619_()) return;
        int ingots = ironCost(st.m_41720_()) * st.m_41613_();
        if (worn) ingots /= 2;
        if (ingots <= 0) return;
        VillageEquipmentStock.addRefund(level, faction, IRON, ingots);
        log.append("refunded ").append(ingots).append(' ').append(IRON).append(" for ").append(st.m_41720_()).append('\n');
    }

    /** Runs one equipment pass on the recruit, then says what he wears per slot and what each piece is worth in iron. */
    public static String diagnoseRecruit(ServerLevel level, AbstractRecruitEntity recruit) {
        VillageFaction faction = recruit.m_5647_() == null ? null : VillageFactionManager.getFaction(recruit.m_5647_().m_5758_());
        if (recruit instanceof CommanderEntity c) applyArmoryPins(level, faction, c);
        upgrade(level, faction, recruit);
        StringBuilder out = new StringBuilder();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack st = recruit.m_6844_(slot);
            out.append(slot.name()).append(": ")
                    .append(st.m_41619_() ? "empty" : st.m_41720_() + " (" + ironCost(st.m_41720_()) + " iron)")
                    .append('\n');
        }
        return out.toString();
    }

    /** Gives an attack party member the best kit the faction pays for; returns its id, or null when it is gone. */
    public static UUID prepareForDeploy(ServerLevel level, VillageFaction attacker, UUID id) {
        Entity e = level.m_8791_(id);
        if (!(e instanceof AbstractRecruitEntity recruit) || !recruit.m_6084_()) return null;
        upgrade(level, attacker, recruit);
        return id;
    }

    /** Keeps an officer's kit up to the faction's means. */
    public static void provisionOfficer(ServerLevel level, VillageFaction faction, CommanderEntity c) {
        upgrade(level, faction, c);
    }

    /** Puts the faction's armory pins on the recruit: his hands, his armour and his accessories; says which hands a pin filled. */
    public static ArmoryPins applyArmoryPins(ServerLevel level, VillageFaction faction, AbstractRecruitEntity c) {
        if (faction == null || c == null || faction.gear.isEmpty()) return new ArmoryPins(false, false);
        int best = VillageEquipmentTiers.bestTierFor(faction);
        ItemStack main = ArmoryAccess.pinnedItemFor(level, faction, c,
                WeaponChoice.isRangedType(c) ? ArmorySlot.RANGED : ArmorySlot.MELEE, best);
        ItemStack off = ArmoryAccess.pinnedItemFor(level, faction, c, ArmorySlot.OFFHAND, best);
        if (!main.m_41619_() && !ArmoryIds.sameAs(c.m_6844_(EquipmentSlot.MAINHAND), main)) c.m_8061_(EquipmentSlot.MAINHAND, main);
        if (!off.m_41619_() && !ArmoryIds.sameAs(c.m_6844_(EquipmentSlot.OFFHAND), off)) c.m_8061_(EquipmentSlot.OFFHAND, off);
        for (ArmorySlot slot : ArmorKit.SLOTS) {
            ItemStack piece = ArmoryAccess.pinnedItemFor(level, faction, c, slot, best);
            if (!piece.m_41619_() && !ArmoryIds.sameAs(c.m_6844_(slot.vanillaSlot()), piece)) c.m_8061_(slot.vanillaSlot(), piece);
        }
        for (String slot : ArmoryAccess.pinnedCurioSlots(level, faction, c, best)) {
            ItemStack curio = ArmoryAccess.pinnedCurioFor(level, faction, c, slot, best);
            if (!curio.m_41619_() && !ArmoryIds.sameAs(CuriosBridge.worn(c, slot), curio)) CuriosBridge.equip(c, slot, curio);
        }
        return new ArmoryPins(!main.m_41619_(), !off.m_41619_());
    }

    public static ItemStack baseMeleeWeaponFor(CommanderEntity c) {
        return new ItemStack(Items.f_42425_);
    }

    /** Iron armour for a commander, paid from the stock; an empty slot gets leather when iron is short. */
    public static void armCommanderArmor(ServerLevel level, VillageFaction faction, CommanderEntity c) {
        upgrade(level, faction, c);
    }

    public static String getLastEvolutionLog(String factionId) {
        return factionId == null ? null : LAST_LOG.get(factionId);
    }

    /** Swaps each worn piece for the tier-3 one when the stock pays for it, refunding the old piece. */
    private static void upgrade(ServerLevel level, VillageFaction faction, AbstractRecruitEntity recruit) {
        if (faction == null || recruit == null) return;
        StringBuilder log = new StringBuilder();
        for (Item item : kitOf(3)) {
            EquipmentSlot slot = item == Items.f_42383_ ? EquipmentSlot.MAINHAND
                    : item == Items.f_42468_ ? EquipmentSlot.HEAD
                    : item == Items.f_42469_ ? EquipmentSlot.CHEST
                    : item == Items.f_42470_ ? EquipmentSlot.LEGS : EquipmentSlot.FEET;
            ItemStack worn = recruit.m_6844_(slot);
            if (!worn.m_41619_() && (ironCost(worn.m_41720_()) >= ironCost(item)
                    || !(kitOf(0).contains(worn.m_41720_()) || kitOf(1).contains(worn.m_41720_()) || kitOf(2).contains(worn.m_41720_())))) continue;
            if (TechRequirements.requiredForHeldWeapon(worn.m_41720_()) != null) continue; // a firearm is kept
            if (ArmoryIds.sameAs(worn, ArmoryAccess.pinnedItemFor(level, faction, recruit, slot != EquipmentSlot.MAINHAND
                    ? ArmorySlot.valueOf(slot.name()) : WeaponChoice.isRangedType(recruit) ? ArmorySlot.RANGED : ArmorySlot.MELEE,
                    VillageEquipmentTiers.bestTierFor(faction)))) continue; // a pinned piece is left alone
            if (!VillageEquipmentStock.spend(level, faction, IRON, ironCost(item))) continue;
            refundOldGear(level, faction, worn, true, log);
            recruit.m_8061_(slot, new ItemStack(item));
            log.append("gave ").append(item).append(" to ").append(recruit.m_20148_()).append('\n');
        }
        if (log.length() > 0) LAST_LOG.put(faction.id, log.toString());
    }
}
