package com.example.villagerecruits.events;

import com.example.villagerecruits.armory.auto.ShieldBreakers;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.firearms.FirearmArsenal;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraftforge.common.ToolActions;

/**
 * Clears redundant gear out of a recruit's backpack and refunds it to their village faction.
 *
 * <p>At most one shield, one shield breaker, one blade and one ranged weapon is kept across the
 * recruit's hands and backpack; any further item of the same kind in the backpack is refunded via
 * {@link VillageRecruitEvolution#refundOldGear} and removed from its slot.
 *
 * <p>Guarded by a stamp in the recruit's persistent data: the sweep runs whenever the stored value
 * sits below {@link #SWEEP}, and raises it to {@link #SWEEP}.
 */
public final class RecruitGearDedupe {

    private RecruitGearDedupe() {}

    /**
     * The current pass number stored under {@link #SWEPT}. Raising it makes every recruit with a
     * lower stamp get swept again.
     */
    private static final int SWEEP = 3;
    private static final String SWEPT = "VR_GearSwept";
    private static final int PACK_START = 6;

    private enum Kind { SHIELD, BREAKER, BLADE, RANGED, OTHER }

    public static void sweep(ServerLevel level, AbstractRecruitEntity recruit) {
        if (recruit == null) return;
        CompoundTag tag = recruit.getPersistentData();
        if (tag.m_128451_(SWEPT) >= SWEEP) return;
        tag.m_128405_(SWEPT, SWEEP);

        SimpleContainer inv = recruit.getInventory();
        if (inv == null) return;
        VillageFaction faction = factionOf(recruit);

        // Heal worn slots whose backpack mirror went stale, refunding the displaced stack.
        resyncMirrors(level, recruit, inv, faction);

        // Keep one item per weapon category (hands first, then the pack) and refund the rest.
        capPack(level, recruit, faction, inv);
        inv.m_6596_();
    }

    /**
     * Heal worn slots whose backpack mirror went stale, refunding the displaced stack.
     * The slot mapping comes from the recruit itself; only mirror slots below {@link #PACK_START}
     * are considered.
     */
    private static void resyncMirrors(ServerLevel level, AbstractRecruitEntity recruit,
                                      SimpleContainer inv, VillageFaction faction) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            int inventorySlot = recruit.getInventorySlotIndex(slot);
            if (inventorySlot < 0 || inventorySlot >= PACK_START || inventorySlot >= inv.m_6643_()) continue;
            ItemStack worn = recruit.m_6844_(slot);
            ItemStack mirror = inv.m_8020_(inventorySlot);
            if (mirror == worn) continue;
            // Same item with the same damage is not a desync: just point the mirror at the worn
            // stack without refunding anything.
            if (ItemStack.m_150942_(mirror, worn) && mirror.m_41773_() == worn.m_41773_()) {
                inv.m_6836_(inventorySlot, worn);
                continue;
            }
            if (!mirror.m_41619_()) refund(level, faction, mirror);
            inv.m_6836_(inventorySlot, worn);
        }
    }

    /**
     * Goal: the recruit carries at most one weapon per category. Items held in the main hand or
     * off hand claim their category first; then one pass over the pack keeps the first item found
     * per category and refunds and removes every later one. Items of kind OTHER are never capped.
     */
    private static void capPack(ServerLevel level, AbstractRecruitEntity recruit,
                                VillageFaction faction, SimpleContainer inv) {
        // Both hands claim their category, so a pack item of the same kind is surplus.
        boolean shield = false, breaker = false, melee = false, ranged = false;
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            ItemStack eq = recruit.m_6844_(slot);
            if (eq.m_41619_()) continue;
            switch (kindOf(eq)) {
                case SHIELD  -> shield = true;
                case BREAKER -> breaker = true;
                case BLADE   -> melee = true;
                case RANGED  -> ranged = true;
                default -> {}
            }
        }
        for (int i = PACK_START; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            if (st.m_41619_()) continue;
            boolean redundant;
            switch (kindOf(st)) {
                case SHIELD  -> { redundant = shield;  shield = true;  }
                case BREAKER -> { redundant = breaker; breaker = true; }
                case BLADE   -> { redundant = melee;   melee = true;   }
                case RANGED  -> { redundant = ranged;  ranged = true;  }
                default -> redundant = false;
            }
            if (redundant) {
                // Refund the faction for the surplus item, then clear the slot.
                refund(level, faction, st);
                inv.m_6836_(i, ItemStack.f_41583_);
            }
        }
    }

    private static Kind kindOf(ItemStack st) {
        if (st.m_41720_().canPerformAction(st, ToolActions.SHIELD_BLOCK)) {
            return Kind.SHIELD;
        }
        if (ShieldBreakers.breaksShields(st.m_41720_())) return Kind.BREAKER;
        if (st.m_41720_() instanceof SwordItem) return Kind.BLADE;
        // Ranged (bow/crossbow/firearm) is its own category, separate from melee blades.
        if (isRangedWeapon(st)) return Kind.RANGED;
        return Kind.OTHER; // tools, armor, potions, food, unknown mod gear: never cap these
    }

    /** Vanilla bow/crossbow plus advanced firearms; a failing firearm check counts as not ranged. */
    private static boolean isRangedWeapon(ItemStack st) {
        if (st.m_41720_() instanceof BowItem) return true;
        if (st.m_41720_() instanceof CrossbowItem) return true;
        try {
            if (FirearmArsenal.isAdvancedFirearm(st)) return true;
        } catch (RuntimeException ignored) {
            // Firearms check failed: contribute nothing, never break the sweep.
        }
        return false;
    }

    /**
     * Hand surplus gear back to the faction via {@link VillageRecruitEvolution#refundOldGear}.
     * Does nothing when the recruit has no faction or the stack is empty.
     */
    private static void refund(ServerLevel level, VillageFaction faction, ItemStack st) {
        if (faction == null || st.m_41619_()) return;
        try {
            VillageRecruitEvolution.refundOldGear(level, faction, st, true, new StringBuilder());
        } catch (RuntimeException ignored) {
            // A gear-system failure must not take the sweep down with it.
        }
    }

    private static VillageFaction factionOf(AbstractRecruitEntity recruit) {
        String id = recruit.getPersistentData().m_128461_("VillageFactionID");
        return (id == null || id.isEmpty()) ? null : VillageFactionManager.getFaction(id);
    }
}
