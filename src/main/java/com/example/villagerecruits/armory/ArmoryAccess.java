package com.example.villagerecruits.armory;

import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.firearms.musket.MusketGuns;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.Team;

/**
 * Reads and writes a faction's armory: the per-rank loadouts and the authored gear sets.
 *
 * {@link #resolveWeapon} answers a single question - "which weapon SLOT does this troop carry" -
 * and never names an item. {@link #pinnedItemFor} resolves the item a pin names for one body.
 */
public final class ArmoryAccess {

    private ArmoryAccess() {}

    private static final Loadout DEFAULT = new Loadout();

    /** The stored loadout for a troop class, or the default when none is stored. */
    public static Loadout loadoutFor(VillageFaction faction, TroopClass rank) {
        if (faction == null || rank == null) return DEFAULT;
        Loadout l = faction.loadouts.get(rank);
        return l == null ? DEFAULT : l;
    }

    public static Loadout loadoutFor(ServerLevel level, VillageFaction faction,
                                     AbstractRecruitEntity recruit) {
        return loadoutFor(faction, TroopClass.of(level, recruit));
    }

    /** Faction lookup included, from the recruit's team; for callers that do not already hold the faction. */
    public static Loadout loadoutFor(ServerLevel level, AbstractRecruitEntity recruit) {
        if (recruit == null) return DEFAULT;
        Team team = recruit.m_5647_();
        if (team == null) return DEFAULT;
        return loadoutFor(level, VillageFactionManager.getFaction(team.m_5758_()), recruit);
    }

    // ----- reads ---------------------------------------------------------------------------

    /** Which weapon SLOT this troop is treated as - never an item. {@code AUTO} unless the
     *  loadout has been touched, the troop holds something in its main hand, and the
     *  loadout names a slot that fits the troop. */
    public static WeaponChoice resolveWeapon(AbstractRecruitEntity recruit, Loadout loadout) {
        if (recruit == null) return WeaponChoice.AUTO;
        Loadout l = loadout == null ? DEFAULT : loadout;
        // Orders only apply to an armed troop under a loadout that says something.
        if (l.isUntouched() || recruit.m_21205_().m_41619_())
            return WeaponChoice.AUTO;
        if (l.weapon == WeaponChoice.AUTO) return WeaponChoice.AUTO;
        return l.weapon.isCompatibleWith(recruit) ? l.weapon : WeaponChoice.AUTO;
    }

    public static WeaponChoice resolveWeapon(ServerLevel level, VillageFaction faction,
                                             AbstractRecruitEntity recruit) {
        return resolveWeapon(recruit, loadoutFor(level, faction, recruit));
    }

    /**
     * How much armour a troop of this rank is ISSUED, as a tier. The faction's best tier is
     * handed in rather than recomputed.
     */
    public static int armorTierFor(ServerLevel level, VillageFaction faction,
                                   AbstractRecruitEntity recruit, int factionBestTier) {
        TroopClass rank = TroopClass.of(level, recruit);
        return loadoutFor(faction, rank).effectiveTier(rank, factionBestTier);
    }

    // ----- gear ----------------------------------------------------------------------------

    /** The empty set returned when nothing is authored. */
    private static final GearSet NO_GEAR = new GearSet();

    /**
     * Which gear tier a troop of this rank draws: the loadout's effective tier, clamped to a
     * valid key tier. The best tier the faction can reach is passed in as an argument.
     */
    public static int gearTierFor(VillageFaction faction, TroopClass rank, int factionBestTier) {
        if (rank == null) return 1;
        return GearKey.clampTier(loadoutFor(faction, rank).effectiveTier(rank, factionBestTier));
    }

    /** The authored set, falling back down the tiers on that rank and kind, else empty. */
    public static GearSet gearFor(VillageFaction faction, GearKey key) {
        if (faction == null || key == null) return NO_GEAR;
        // The exact tier wins; otherwise the nearest lower tier with something authored.
        GearSet exact = faction.gear.get(key);
        if (exact != null && !exact.isEmpty()) return exact;
        for (int t = key.tier() - 1; t >= 1; t--) {
            GearSet lower = faction.gear.get(new GearKey(key.rank(), key.kind(), t));
            if (lower != null && !lower.isEmpty()) return lower;
        }
        return exact == null ? NO_GEAR : exact;
    }

    /** The {@link GearKey} a troop draws - rank, kind and tier read together. Shared by
     *  {@link #gearFor} so the key is assembled in one place. */
    public static GearKey keyFor(ServerLevel level, VillageFaction faction,
                                 AbstractRecruitEntity recruit, int factionBestTier) {
        TroopClass rank = TroopClass.of(level, recruit);
        return new GearKey(rank, TroopKind.of(recruit), gearTierFor(faction, rank, factionBestTier));
    }

    public static GearSet gearFor(ServerLevel level, VillageFaction faction,
                                  AbstractRecruitEntity recruit, int factionBestTier) {
        return gearFor(faction, keyFor(level, faction, recruit, factionBestTier));
    }

    /**
     * The item a pin names FOR this one body.
     *
     * One pin can name several items ({@link GearSet#pins}) so each troop draws its own from it,
     * stably. Returns EMPTY when the slot does not apply, nothing is pinned, or the gate refuses.
     */
    public static ItemStack pinnedItemFor(ServerLevel level, VillageFaction faction,
                                          AbstractRecruitEntity recruit, ArmorySlot slot,
                                          int factionBestTier) {
        if (faction == null || recruit == null || slot == null) return ItemStack.f_41583_;
        if (!slot.appliesTo(recruit)) return ItemStack.f_41583_;
        GearSet set = gearFor(level, faction, recruit, factionBestTier);
        if (ArmorKit.isArmorSlot(slot)) {
            if (set.armor.isEmpty()) return ItemStack.f_41583_;
            ArmorKit kit = set.armor.get(indexFor(recruit, set.armor.size()));
            return buildStack(faction, kit.get(slot), false);
        }
        return resolveList(faction, recruit, set.pins(slot), slot);
    }

    /** The item a curio pin names FOR this one body. Locked entries are skipped; EMPTY when
     *  none remains. */
    public static ItemStack pinnedCurioFor(ServerLevel level, VillageFaction faction,
                                           AbstractRecruitEntity recruit, String slot, int factionBestTier) {
        if (faction == null || recruit == null || slot == null || slot.isBlank()) return ItemStack.f_41583_;
        List<String> pins = gearFor(level, faction, recruit, factionBestTier).curioPins(slot);
        if (pins.isEmpty()) return ItemStack.f_41583_;
        List<String> allowed = new ArrayList<>(pins.size());
        for (String id : pins)
            if (TechRequirements.isUnlocked(faction, ArmoryIds.baseId(id))) allowed.add(id);
        if (allowed.isEmpty()) return ItemStack.f_41583_;
        return buildStack(faction, pickFor(recruit, allowed), false);
    }

    /**
     * The accessory slots the set this troop draws authors, with no stack resolved.
     */
    public static Set<String> pinnedCurioSlots(ServerLevel level, VillageFaction faction,
                                               AbstractRecruitEntity recruit, int factionBestTier) {
        if (faction == null || recruit == null) return Set.of();
        GearSet set = gearFor(level, faction, recruit, factionBestTier);
        return set.curios.isEmpty() ? Set.of() : set.curios.keySet();
    }

    /** Whether this body has a pin in this slot that resolves to an item. */
    public static boolean hasPinFor(ServerLevel level, VillageFaction faction,
                                    AbstractRecruitEntity recruit, ArmorySlot slot,
                                    int factionBestTier) {
        return !pinnedItemFor(level, faction, recruit, slot, factionBestTier).m_41619_();
    }

    /**
     * The melee weapon a ranged troop carries alongside its ranged weapon. Empty for troops that
     * are not ranged-type.
     */
    public static ItemStack backupMeleeFor(ServerLevel level, VillageFaction faction,
                                           AbstractRecruitEntity recruit, int factionBestTier) {
        if (faction == null || recruit == null) return ItemStack.f_41583_;
        if (!WeaponChoice.isRangedType(recruit)) return ItemStack.f_41583_;
        GearSet set = gearFor(level, faction, recruit, factionBestTier);
        return resolveList(faction, recruit, set.sidearm, ArmorySlot.MELEE);
    }

    /**
     * The shield-breaking weapon for this troop's pack. Empty when the armoury names none, or
     * names only locked items.
     */
    public static ItemStack shieldBreakerFor(ServerLevel level, VillageFaction faction,
                                             AbstractRecruitEntity recruit, int factionBestTier) {
        if (faction == null || recruit == null) return ItemStack.f_41583_;
        GearSet set = gearFor(level, faction, recruit, factionBestTier);
        return resolveList(faction, recruit, set.breaker, ArmorySlot.MELEE);
    }

    /**
     * The item this body draws from the UNLOCKED entries of a pin list, or EMPTY when the gate
     * refuses them all. A firearm is additionally refused for a troop that may not fire it.
     */
    private static ItemStack resolveList(VillageFaction faction, AbstractRecruitEntity recruit,
                                         List<String> pins, ArmorySlot slot) {
        if (pins == null || pins.isEmpty()) return ItemStack.f_41583_;
        // Melee and ranged are gated as weapons; every other pin by its base id.
        boolean weaponSlot = slot == ArmorySlot.MELEE || slot == ArmorySlot.RANGED;
        List<String> allowed = new ArrayList<>(pins.size());
        for (String id : pins) {
            boolean ok = weaponSlot
                    ? TechRequirements.isWeaponUnlocked(faction, ArmoryIds.item(id))
                    : TechRequirements.isUnlocked(faction, ArmoryIds.baseId(id));
            if (ok && weaponSlot && MusketGuns.isGun(ArmoryIds.item(id))
                    && !MusketGuns.mayFire(recruit)) {
                ok = false; // a firearm only for troops that may fire it
            }
            if (ok) allowed.add(id);
        }
        if (allowed.isEmpty()) return ItemStack.f_41583_;
        return buildStack(faction, pickFor(recruit, allowed), weaponSlot);
    }

    /**
     * A pinned id builds a stack ONLY if it decodes and its gate opens; otherwise
     * {@code EMPTY}.
     */
    private static ItemStack buildStack(VillageFaction faction, String id, boolean weaponSlot) {
        if (id == null || id.isBlank()) return ItemStack.f_41583_;
        // A stale or mistyped id decodes to nothing: the pin names nothing we know, so nothing.
        Item item = ArmoryIds.item(id);
        if (item == null) return ItemStack.f_41583_;
        // Weapons are gated by the weapon flag; everything else by the BASE id.
        boolean unlocked = weaponSlot
                ? TechRequirements.isWeaponUnlocked(faction, item)
                : TechRequirements.isUnlocked(faction, ArmoryIds.baseId(id));
        if (!unlocked) return ItemStack.f_41583_;
        return ArmoryIds.build(id);
    }

    /**
     * Which of the listed items THIS body draws. Stable (a hash of the uuid, never a roll that
     * changes on reload).
     */
    public static String pickFor(AbstractRecruitEntity recruit, List<String> options) {
        if (options.isEmpty()) return "";
        if (options.size() == 1 || recruit == null) return options.get(0);
        return options.get(indexFor(recruit, options.size()));
    }

    /** The list index THIS body draws, stably (a hash of the uuid never changes on reload). */
    public static int indexFor(AbstractRecruitEntity recruit, int size) {
        if (size <= 1 || recruit == null) return 0;
        return Math.floorMod(recruit.m_20148_().hashCode(), size);
    }

    /** Whether this troop already carries what the slot wants. */
    public static boolean alreadyWearingPin(AbstractRecruitEntity recruit, ArmorySlot slot, ItemStack pinned) {
        if (recruit == null || slot == null || pinned.m_41619_()) return false;
        if (ArmoryIds.sameAs(recruit.m_6844_(slot.vanillaSlot()), pinned)) return true;
        // For weapons, holding it in either hand or carrying it in the pack counts too.
        return (slot == ArmorySlot.MELEE || slot == ArmorySlot.RANGED)
                && carriesAnywhere(recruit, pinned);
    }

    /** Whether either hand or the pack holds what the slot wants. */
    private static boolean carriesAnywhere(AbstractRecruitEntity recruit, ItemStack wanted) {
        if (ArmoryIds.sameAs(recruit.m_6844_(EquipmentSlot.MAINHAND), wanted)) return true;
        if (ArmoryIds.sameAs(recruit.m_6844_(EquipmentSlot.OFFHAND), wanted)) return true;
        SimpleContainer inv = recruit.getInventory();
        if (inv == null) return false;
        for (int i = 0; i < inv.m_6643_(); i++)
            if (ArmoryIds.sameAs(inv.m_8020_(i), wanted)) return true;
        return false;
    }

    // ----- writes --------------------------------------------------------------------------

    /** The mutable document for a rank, creating an empty one on first touch. */
    public static Loadout editable(VillageFaction faction, TroopClass rank) {
        if (faction == null || rank == null) return new Loadout();
        return faction.loadouts.computeIfAbsent(rank, r -> new Loadout());
    }

    /** Store a rank's document, or drop the record entirely when it says nothing. */
    public static void setLoadout(ServerLevel level, VillageFaction faction, TroopClass rank,
                                  Loadout loadout) {
        if (faction == null || rank == null) return;
        if (loadout == null || loadout.isUntouched()) faction.loadouts.remove(rank);
        else faction.loadouts.put(rank, loadout.copy());
        markDirty(level);
    }

    /** A copy of the stored set for editing, or a new empty one. */
    public static GearSet editableGear(VillageFaction faction, GearKey key) {
        if (faction == null || key == null) return new GearSet();
        GearSet stored = faction.gear.get(key);
        return stored == null ? new GearSet() : stored.copy();
    }

    /** Store a troop's set, or drop the record entirely when it authors nothing. */
    public static void storeGear(ServerLevel level, VillageFaction faction, GearKey key, GearSet set) {
        if (faction == null || key == null) return;
        if (set == null || set.isEmpty()) faction.gear.remove(key);
        else faction.gear.put(key, set.copy());
        markDirty(level);
    }

    /**
     * Wipe every loadout and every gear set of this faction.
     */
    public static void reset(ServerLevel level, VillageFaction faction) {
        if (faction == null) return;
        faction.loadouts.clear();
        faction.gear.clear();
        markDirty(level);
    }

    /** Marks the faction save data dirty so it is written on the next save; a null level is ignored. */
    public static void markDirty(ServerLevel level) {
        if (level != null) VillageFactionSaveData.get(level).m_77762_();
    }
}
