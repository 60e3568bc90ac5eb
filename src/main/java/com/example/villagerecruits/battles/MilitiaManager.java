package com.example.villagerecruits.battles;

import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.economy.PopulationCap;
import com.example.villagerecruits.economy.VillageEquipmentTiers;
import com.example.villagerecruits.economy.VillagePopulationLedger;
import com.example.villagerecruits.events.VillageRecruitEvolution;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * Reinforcing an abstract battle from a village's own militia, and sending militiamen home afterwards.
 *
 * <p>Only a faction with the {@link Technology#MILITIA} research fields militia. How many one callup may take is
 * research-gated ({@link #levyFraction}) and never draws the village below a protected civilian floor.</p>
 */
public final class MilitiaManager {

    /** Share of the village's {@link PopulationCap#effectiveCap} counted as its civilian capacity. */
    private static final double CIVILIAN_CAP_SHARE = 0.25;

    /** Share of the civilian capacity that a callup never drafts. */
    private static final double CIVILIAN_FLOOR_SHARE = 0.5;

    private MilitiaManager() {}

    /**
     * Drafts up to {@code desired} militiamen from the village at {@code center} onto {@code side} of an abstract
     * battle, buying each one a kit from the village's stores.
     *
     * @return how many were actually drafted
     */
    public static int reinforce(ServerLevel level, Battle battle, VillageFaction faction, BlockPos center,
                                List<AbstractBattleCombatant> side, int desired, long now) {
        if (level == null || battle == null || faction == null || center == null || side == null || desired <= 0)
            return 0;
        int tech = TechAccess.effectiveLevel(faction, Technology.MILITIA);
        if (tech <= 0) return 0;

        int pop = VillagePopulationLedger.population(level, faction, center);
        // A loaded village counts its real villagers; an unloaded one reads the faction's ledger.
        int eligible = VillagePopulationLedger.isOnline(level, center)
                ? VillagePopulationLedger.countMilitiaEligibleReal(level, center)
                : faction.getMilitiaEligible(center);
        if (pop <= 0 || eligible <= 0) return 0;

        int civilianCapacity = Math.max(1,
                (int) Math.floor(PopulationCap.effectiveCap(faction, center) * CIVILIAN_CAP_SHARE));
        int protectedFloor = (int) Math.ceil(civilianCapacity * CIVILIAN_FLOOR_SHARE);
        if (pop <= protectedFloor) return 0;

        int researchLimit = (int) Math.floor(pop * levyFraction(tech, Technology.MILITIA.maxLevel));
        int count = Math.min(desired, Math.min(researchLimit, Math.min(eligible, pop - protectedFloor)));
        if (count <= 0) return 0;
        if (VillagePopulationLedger.isOnline(level, center)) {
            count = VillagePopulationLedger.takeMilitiaEligibleReal(level, center, count);
            if (count <= 0) return 0;
        }

        int tier = VillageEquipmentTiers.bestTierFor(faction);
        int drafted = 0;
        for (int i = 0; i < count; i++) {
            List<ItemStack> kit = VillageRecruitEvolution.buyAbstractKit(level, faction, tier);
            AbstractRecruit recruit = AbstractRecruit.conscript(kit).asMilitia(faction.id, center);
            AbstractBattleCombatant soldier = AbstractBattleCombatant.capture(faction.id, center, recruit, now);
            side.add(soldier);
            if (side == battle.abstractAttackers) battle.attackers.add(soldier.id);
            else                                  battle.defenders.add(soldier.id);
            drafted++;
        }

        if (drafted > 0) {
            faction.setLedgerPop(center, pop - drafted);
            faction.setMilitiaEligible(center, eligible - drafted);
            VillageFactionSaveData.get(level).m_77762_();
        }
        return drafted;
    }

    /**
     * Fraction of the population one callup may take at research {@code level} of {@code maxLevel}:
     * 10/17.5/25% on a three-level tree.
     */
    private static double levyFraction(int level, int maxLevel) {
        if (maxLevel <= 1) return 0.25;
        if (maxLevel == 2) return level <= 1 ? 0.15 : 0.25;
        switch (Math.min(3, level)) {
            case 1:  return 0.10;
            case 2:  return 0.175;
            default: return 0.25;
        }
    }

    /**
     * Sends a militiaman home: his kit is refunded to the faction that raised him (or to {@code destination} if that
     * faction is gone) and he returns to the village's population. Returns false if the recruit is not militia.
     */
    public static boolean demobilize(ServerLevel level, AbstractRecruit recruit, VillageFaction destination,
                                     BlockPos center) {
        if (recruit == null || !recruit.isMilitia() || destination == null || center == null) return false;
        VillageFaction supplier = VillageFactionManager.getFaction(recruit.militiaFaction());
        if (supplier == null) supplier = destination;
        VillageRecruitEvolution.refundAbstractKit(level, supplier, recruit.militiaRefundKit());
        VillagePopulationLedger.returnMilitiaVillager(level, destination, center);
        return true;
    }

    /**
     * A militiaman who died in a siege leaves about half his kit to whoever holds the village at the end: half of
     * every stackable item, and every other unstackable one.
     */
    public static void salvageSiegeDeath(ServerLevel level, AbstractRecruit recruit, VillageFaction finalVillageOwner) {
        if (recruit == null || !recruit.isMilitia() || finalVillageOwner == null) return;
        List<ItemStack> half = new ArrayList<>();
        // Which of the alternating unstackables is kept depends on the recruit.
        int parity = recruit.hashCode() & 1;
        int index = 0;
        for (ItemStack stack : recruit.militiaRefundKit()) {
            if (stack == null || stack.m_41619_()) continue;
            if (stack.m_41753_()) {
                ItemStack copy = stack.m_41777_();
                copy.m_41764_(stack.m_41613_() / 2);
                if (!copy.m_41619_()) half.add(copy);
                continue;
            }
            if (((index++ + parity) & 1) == 0) half.add(stack.m_41777_());
        }
        VillageRecruitEvolution.refundAbstractKit(level, finalVillageOwner, half);
    }
}
