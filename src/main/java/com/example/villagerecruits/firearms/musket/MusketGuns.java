package com.example.villagerecruits.firearms.musket;

import com.example.villagerecruits.armory.ArmoryAccess;
import com.example.villagerecruits.armory.ArmorySlot;
import com.example.villagerecruits.armory.WeaponChoice;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.VillageEquipmentTiers;
import com.example.villagerecruits.events.MusketCompatFlag;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.firearms.FirearmArsenal;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;
import com.example.villagerecruits.util.RecruitEquip;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.CrossBowmanEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Resolves the Musket Mod guns from the item registry, lazily and once. When Musket Mod is absent
 * ({@link MusketCompatFlag#MUSKET_MOD_PRESENT}) the guns stay null and the checks return false.
 */
public final class MusketGuns {

    /** The Musket Mod registry namespace. */
    public static final String NAMESPACE = "musketmod";

    private MusketGuns() {}

    private static final ResourceLocation ID_MUSKET = ResourceLocation.fromNamespaceAndPath(NAMESPACE, "musket");
    private static final ResourceLocation ID_BAYONET = ResourceLocation.fromNamespaceAndPath(NAMESPACE, "musket_with_bayonet");
    private static final ResourceLocation ID_SCOPED = ResourceLocation.fromNamespaceAndPath(NAMESPACE, "musket_with_scope");
    private static final ResourceLocation ID_BLUNDERBUSS = ResourceLocation.fromNamespaceAndPath(NAMESPACE, "blunderbuss");
    private static final ResourceLocation ID_PISTOL = ResourceLocation.fromNamespaceAndPath(NAMESPACE, "pistol");

    private static boolean resolved;
    private static Item musket, bayonet, scoped, blunderbuss, pistol;

    private static void resolve() {
        if (resolved) return; // already resolved — `resolved` is a guard, not a null-probe
        resolved = true;
        if (!MusketCompatFlag.MUSKET_MOD_PRESENT) return;
        musket = ForgeRegistries.ITEMS.getValue(ID_MUSKET);
        bayonet = ForgeRegistries.ITEMS.getValue(ID_BAYONET);
        scoped = ForgeRegistries.ITEMS.getValue(ID_SCOPED);
        blunderbuss = ForgeRegistries.ITEMS.getValue(ID_BLUNDERBUSS);
        pistol = ForgeRegistries.ITEMS.getValue(ID_PISTOL);
    }

    public static Item musket() { resolve(); return musket; }
    public static Item bayonet() { resolve(); return bayonet; }
    public static Item scoped() { resolve(); return scoped; }
    public static Item blunderbuss() { resolve(); return blunderbuss; }
    public static Item pistol() { resolve(); return pistol; }

    /** True when the plain musket resolved — the master gate. */
    public static boolean available() { resolve(); return musket != null; }

    /** True when {@code item} is any of the five Musket Mod guns. */
    public static boolean isGun(Item item) {
        if (item == null) return false;
        resolve();
        return item == musket || item == bayonet || item == scoped || item == blunderbuss || item == pistol;
    }

    /** True when {@code item} is one of the musket variants (plain, bayonet or scoped). */
    public static boolean isRifleable(Item item) {
        if (item == null) return false;
        resolve();
        return item == musket || item == bayonet || item == scoped;
    }

    /** True when {@code item} is the musket with bayonet. */
    public static boolean hasBayonet(Item item) {
        if (item == null) return false;
        resolve();
        return item == bayonet;
    }

    /** {@link #isRifleable} for an {@link ItemStack}. */
    public static boolean isRifleable(ItemStack stack) {
        return stack != null && !stack.m_41619_() && isRifleable(stack.m_41720_());
    }

    /** {@link #isGun} for an {@link ItemStack}. */
    public static boolean isGun(ItemStack stack) {
        return stack != null && !stack.m_41619_() && isGun(stack.m_41720_());
    }

    /**
     * True when Musket Mod is present and {@code recruit} is a CrossBowman or is allowed by
     * {@link FirearmArsenal#mayCarryFirearm} to carry a firearm.
     */
    public static boolean mayFire(AbstractRecruitEntity recruit) {
        if (recruit == null || !MusketCompatFlag.MUSKET_MOD_PRESENT) return false;
        if (recruit instanceof CrossBowmanEntity) return true;
        return FirearmArsenal.mayCarryFirearm(recruit);
    }

    /**
     * True when {@code recruit} may be auto-given a gun: Musket Mod present and either a CrossBowman
     * or the "all recruit types" config is on. A failing config read counts as off.
     */
    public static boolean mayAutoIssue(AbstractRecruitEntity recruit) {
        if (recruit == null || !MusketCompatFlag.MUSKET_MOD_PRESENT) return false;
        if (recruit instanceof CrossBowmanEntity) return true;
        try {
            return VRConfig.COMMON.FIREARMS_ALL_RECRUIT_TYPES.get();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The village's musket issue: a recruit {@link #mayAutoIssue} allows, of a faction with Basic
     * Firearms, is handed a plain musket and a stack of cartridges; a melee soldier's blade goes to his pack.
     * A gun he carries, or a hand the armory pins, is kept.
     */
    public static void autoIssue(ServerLevel level, VillageFaction faction, AbstractRecruitEntity recruit) {
        if (faction == null || !mayAutoIssue(recruit) || !available() || FirearmArsenal.carriesFirearm(recruit)
                || !TechAccess.isActive(faction, Technology.BASIC_FIREARMS)
                || ArmoryAccess.hasPinFor(level, faction, recruit, WeaponChoice.isRangedType(recruit) ? ArmorySlot.RANGED
                        : ArmorySlot.MELEE, VillageEquipmentTiers.bestTierFor(faction))) return;
        ItemStack held = recruit.m_21205_();
        RecruitEquip.equip(recruit, EquipmentSlot.MAINHAND, new ItemStack(musket));
        if (!held.m_41619_()) {
            ItemStack rest = recruit.getInventory().m_19173_(held);
            if (!rest.m_41619_()) recruit.m_19983_(rest);
        }
        Item cartridge = ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath(NAMESPACE, "cartridge"));
        if (cartridge != null) recruit.getInventory().m_19173_(new ItemStack(cartridge, 64));
    }

    /** True when a Musket Mod gun is stowed in the recruit's inventory past the first six slots. */
    public static boolean hasGunInPack(AbstractRecruitEntity recruit) {
        if (recruit == null) return false;
        SimpleContainer inv = recruit.getInventory();
        // The first six slots are not part of the pack and are skipped.
        for (int i = 6; i < inv.m_6643_(); i++) {
            if (isGun(inv.m_8020_(i))) return true;
        }
        return false;
    }
}
