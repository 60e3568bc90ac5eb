/*
 * Kits out recruit entities that guard a convoy. dress() chooses an equipment tier from the
 * faction, clamped to 1..3. It then fills the armour slots, gives a main-hand weapon matched to
 * the recruit type, adds rations to the inventory, and finally sets every slot's drop chance to
 * zero. Slots are filled only when empty, so gear a recruit already holds is kept. maybeFirearm is
 * a separate call that, with a given probability, puts a gun straight into a ranged guard's main
 * hand whether or not the hand is empty.
 */
package com.example.villagerecruits.convoy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.VillageEquipmentTiers;
import com.example.villagerecruits.events.FirearmModFlags;
import com.example.villagerecruits.events.MusketCompatFlag;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.firearms.FirearmArsenal;
import com.example.villagerecruits.util.RecruitEquip;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.BowmanEntity;
import com.talhanation.recruits.entities.CrossBowmanEntity;
import com.talhanation.recruits.entities.RecruitShieldmanEntity;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Equips convoy guards with armour, weapons and rations.
 */
public final class ConvoyOutfit {

    private ConvoyOutfit() {}

    /** Rations a guard carries, from config; 16 if the config cannot be read. */
    private static int rations() {
        try {
            // A RuntimeException while reading the config gives the fallback of 16. A configured 0
            // or less means food() gives no rations at all.
            return VRConfig.COMMON.CONVOY_GUARD_RATIONS.get();
        } catch (RuntimeException notLoaded) {
            return 16;
        }
    }

    /**
     * With the given chance, gives a bowman or crossbowman a firearm from the purchasable guns,
     * or a musket for a crossbowman when only the musket mod is present.
     */
    public static void maybeFirearm(AbstractRecruitEntity e, double chance) {
        // A chance of 0 or less returns before any random roll is taken.
        if (e == null || chance <= 0) return;
        if (!(e instanceof BowmanEntity)
                && !(e instanceof CrossBowmanEntity)) return;
        if (e.m_9236_().f_46441_.m_188500_() >= chance) return;
        try {
            // Without any firearm mod the method returns here, so the musket path below is never
            // reached either.
            if (!FirearmModFlags.anyFirearmMod()) return;
            List<FirearmArsenal.Purchasable> arms = FirearmArsenal.purchasableGuns();
            if (!arms.isEmpty()) {
                FirearmArsenal.Purchasable pick =
                        arms.get(e.m_9236_().f_46441_.m_188503_(arms.size()));
                // The weapon is copied so the shared arsenal entry is never changed. An empty
                // weapon falls through to the musket path.
                ItemStack weapon = pick.weapon().m_41777_();
                if (!weapon.m_41619_()) {
                    e.m_21008_(InteractionHand.MAIN_HAND, weapon);
                    if (!pick.ammo().m_41619_()) give(e, pick.ammo().m_41777_());
                    e.setShouldRanged(true);
                    return;
                }
            }
            // The musket fallback applies only to crossbowmen and only when no purchasable gun was
            // equipped.
            if (!MusketCompatFlag.MUSKET_MOD_PRESENT) return;
            if (!(e instanceof CrossBowmanEntity)) return;
            Item musket = ForgeRegistries.ITEMS.getValue(
                    ResourceLocation.fromNamespaceAndPath("musketmod", "musket"));
            if (musket == null) return;
            e.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(musket));
            e.setShouldRanged(true);
        } catch (Throwable ignored) {
            // Failing to arm leaves the guard with its current weapon.
        }
    }

    /**
     * Dress a guard: armour and weapon by the faction's equipment tier (1..3), rations, and no
     * equipment drops on death.
     */
    public static void dress(VillageFaction def, AbstractRecruitEntity e) {
        if (e == null) return;
        int wts;
        try {
            // A null faction, or a failure to read its tiers, gives tier 1. Otherwise the tier is
            // clamped: for example, 5 becomes 3 and 0 becomes 1.
            wts = def == null ? 1 : Math.max(1, Math.min(3, VillageEquipmentTiers.bestTierFor(def)));
        } catch (Throwable ignored) {
            wts = 1;
        }
        armour(e, wts);
        weapon(e, wts);
        food(e);
        // Runs after all equipping, so every slot, including the ones just filled, drops nothing
        // on death.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            e.m_21409_(slot, 0.0F);
        }
    }

    private static void armour(AbstractRecruitEntity e, int wts) {
        Item boot, leg, chest, hood;
        // Tier 3 or above, tier 2 and everything lower each map to a different full armour set.
        if (wts >= 3)      { hood = Items.f_42468_;  chest = Items.f_42469_;  leg = Items.f_42470_;  boot = Items.f_42471_; }
        else if (wts == 2) { hood = Items.f_42464_;  chest = Items.f_42465_;  leg = Items.f_42466_;  boot = Items.f_42467_; }
        else               { hood = Items.f_42407_;  chest = Items.f_42408_;  leg = Items.f_42462_;  boot = Items.f_42463_; }
        put(e, EquipmentSlot.HEAD, hood);
        put(e, EquipmentSlot.CHEST, chest);
        put(e, EquipmentSlot.LEGS, leg);
        put(e, EquipmentSlot.FEET, boot);
    }

    private static void weapon(AbstractRecruitEntity e, int wts) {
        // Ranged recruits get the same weapon and 64 of the same item at every tier. Only the
        // melee sword depends on the tier.
        if (e instanceof CrossBowmanEntity) {
            put(e, EquipmentSlot.MAINHAND, Items.f_42717_);
            give(e, new ItemStack(Items.f_42412_, 64));
            e.setShouldRanged(true);
            return;
        }
        if (e instanceof BowmanEntity) {
            put(e, EquipmentSlot.MAINHAND, Items.f_42411_);
            give(e, new ItemStack(Items.f_42412_, 64));
            e.setShouldRanged(true);
            return;
        }
        Item sword = wts >= 3 ? Items.f_42383_
                  : wts == 2 ? Items.f_42425_ : Items.f_42420_;
        put(e, EquipmentSlot.MAINHAND, sword);
        // The off-hand item goes only to shieldmen whose off hand is empty.
        if (e.m_21206_().m_41619_() && e instanceof RecruitShieldmanEntity) {
            put(e, EquipmentSlot.OFFHAND, Items.f_42740_);
        }
    }

    private static void food(AbstractRecruitEntity e) {
        int r = rations();
        if (r > 0) give(e, new ItemStack(Items.f_42406_, r));
    }

    /** Equip the item only if the slot is empty. */
    private static void put(AbstractRecruitEntity e, EquipmentSlot slot, Item item) {
        if (item == null) return;
        // The empty-slot check means existing gear is never overwritten.
        if (e.m_6844_(slot).m_41619_()) RecruitEquip.equip(e, slot, new ItemStack(item));
    }

    private static void give(AbstractRecruitEntity e, ItemStack stack) {
        // The result of the insert is not checked, and any exception is swallowed, so a full or
        // failing inventory just leaves the guard without that stack.
        try { e.getInventory().m_19173_(stack); } catch (Throwable ignored) { }
    }
}
