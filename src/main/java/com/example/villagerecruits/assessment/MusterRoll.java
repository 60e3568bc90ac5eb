package com.example.villagerecruits.assessment;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.AbstractRecruit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/**
 * Reads the roster and decides who is sendable:
 *
 * <ol>
 *   <li><b>How strong is this man?</b> Its combat strength.</li>
 *   <li><b>Does he stay home?</b> The leader, factory guards and, where
 *       configured, commanders, nomads and horsemen.</li>
 *   <li><b>Who goes first?</b> Weakest first.</li>
 * </ol>
 *
 * An embodied man is read from his entity NBT; an unembodied one from his kit,
 * with the default max health and, if elite, the elite health bonus credited
 * separately.
 */
public final class MusterRoll {

    /** Max health assumed when none can be read. */
    private static final double DEFAULT_MAX_HEALTH = 20.0;

    // Flags in the entity's ForgeData:
    //
    //  VR_VillageLeader       the village leader
    //  VR_FactoryGuard        a factory guard
    //  VR_Commander           a commander
    private static final String FORGE_DATA = "ForgeData";
    private static final String TAG_LEADER = "VR_VillageLeader";
    private static final String TAG_GUARD = "VR_FactoryGuard";
    private static final String TAG_COMMANDER = "VR_Commander";

    private MusterRoll() {}

    /* ---------------------------------------------------------------- strength */

    /**
     * This man's combat strength; a null man scores the unloaded unit.
     */
    public static double strengthOf(AbstractRecruit man) {
        if (man == null) return CombatStrength.unloaded();
        try {
            double s = CombatStrength.assemble(armourValue(man), maxHealth(man),
                    isLeader(man), man.isElite(), mainHand(man));
            // An unembodied elite was scored with the default max health, so
            // the elite health multiplier is credited here.
            if (man.isElite() && !man.isEmbodied()) s += unappliedEliteHealth();
            return s;
        } catch (RuntimeException e) {
            // A malformed record counts as unloaded rather than failing the caller.
            return CombatStrength.unloaded();
        }
    }

    /** The health term an unembodied elite's multiplier would add to the default max health. */
    private static double unappliedEliteHealth() {
        double healthMult = VRConfig.COMMON.ELITE_HEALTH_MULT.get();
        return DEFAULT_MAX_HEALTH * Math.max(0.0, healthMult - 1.0)
                * 0.02;
    }

    /* ------------------------------------------------------------- sendability */

    /**
     * Whether this man is held back for defence: always the village leader and
     * factory guards; commanders, nomads and horsemen when the config excludes
     * them from deployment.
     */
    public static boolean staysHome(AbstractRecruit man) {
        if (man == null) return false;
        if (isLeader(man)) return true;
        if (flag(man, TAG_GUARD)) return true;
        // Commanders stay home only when configured so.
        if (VRConfig.COMMON.DEPLOY_EXCLUDE_COMMANDERS.get() && flag(man, TAG_COMMANDER)) return true;
        String path = man.type() == null ? "" : man.type().m_135815_();
        if (VRConfig.COMMON.DEPLOY_EXCLUDE_NOMADS.get() && path.contains("nomad")) return true;
        if (VRConfig.COMMON.DEPLOY_EXCLUDE_HORSEMEN.get() && path.contains("horseman")) return true;
        return false;
    }

    /** The village leader's flag. */
    public static boolean isLeader(AbstractRecruit man) {
        return flag(man, TAG_LEADER);
    }

    /** A persistent-data flag — null/unloaded tolerant, false when unknown. */
    private static boolean flag(AbstractRecruit man, String key) {
        if (man == null || !man.isEmbodied()) return false;
        CompoundTag forge = man.entityNbt().m_128469_(FORGE_DATA);
        return forge.m_128471_(key);
    }

    /* -------------------------------------------------------- deployment queue */

    /**
     * The deployment queue: the sendable men (those who don't stay home),
     * weakest first.
     */
    public static List<AbstractRecruit> sendableWeakestFirst(List<AbstractRecruit> roster) {
        List<AbstractRecruit> out = new ArrayList<>();
        if (roster == null) return out;
        for (AbstractRecruit man : roster) {
            if (man == null || staysHome(man)) continue;
            out.add(man);
        }
        out.sort(Comparator.comparingDouble(MusterRoll::strengthOf));
        return out;
    }

    /**
     * The sendable men, strongest first — {@link #sendableWeakestFirst} reversed.
     */
    public static List<AbstractRecruit> sendableStrongestFirst(List<AbstractRecruit> roster) {
        List<AbstractRecruit> out = sendableWeakestFirst(roster);
        Collections.reverse(out);
        return out;
    }

    /** Sum of the strength of a list. */
    public static double strengthOf(List<AbstractRecruit> roster) {
        if (roster == null) return 0.0;
        double total = 0.0;
        for (AbstractRecruit man : roster) total += strengthOf(man);
        return total;
    }

    /* ----------------------------------------------------------- live readers */

    private static ItemStack mainHand(AbstractRecruit man) {
        if (man.isEmbodied()) {
            ListTag hands = man.entityNbt().m_128437_("HandItems", 10);
            return hands.isEmpty()
                    ? ItemStack.f_41583_
                    : ItemStack.m_41712_(hands.m_128728_(0));
        }
        // Unembodied: take the best-scoring non-armour item from the kit.
        ItemStack best = ItemStack.f_41583_;
        double bestScore = 0.0;
        for (ItemStack stack : man.kit()) {
            if (stack == null || stack.m_41619_() || stack.m_41720_() instanceof ArmorItem) continue;
            double score = CombatStrength.weaponBonus(stack);
            if (score > bestScore || best.m_41619_()) {
                bestScore = score;
                best = stack;
            }
        }
        return best;
    }

    private static double armourValue(AbstractRecruit man) {
        double armour = 0.0;
        if (man.isEmbodied()) {
            ListTag worn = man.entityNbt().m_128437_("ArmorItems", 10);
            for (int i = 0; i < worn.size(); i++) {
                ItemStack stack = ItemStack.m_41712_(worn.m_128728_(i));
                if (stack.m_41720_() instanceof ArmorItem piece) armour += piece.m_40404_();
            }
            return armour;
        }
        for (ItemStack stack : man.kit()) {
            if (stack != null && !stack.m_41619_() && stack.m_41720_() instanceof ArmorItem piece) {
                armour += piece.m_40404_();
            }
        }
        return armour;
    }

    /**
     * Max health read from an embodied man's attribute NBT, applying its
     * modifiers. An unembodied man, a missing attribute or a result at or below
     * zero gives {@link #DEFAULT_MAX_HEALTH}.
     */
    private static double maxHealth(AbstractRecruit man) {
        if (!man.isEmbodied()) return DEFAULT_MAX_HEALTH;
        ListTag attributes = man.entityNbt().m_128437_("Attributes", 10);
        for (int i = 0; i < attributes.size(); i++) {
            CompoundTag attribute = attributes.m_128728_(i);
            String name = attribute.m_128461_("Name");
            if (!name.endsWith("generic.max_health")) continue;

            double base = attribute.m_128459_("Base");
            double added = base;
            double multiplyBase = 0.0;
            double multiplyTotal = 1.0;
            ListTag modifiers = attribute.m_128437_("Modifiers", 10);
            for (int m = 0; m < modifiers.size(); m++) {
                CompoundTag mod = modifiers.m_128728_(m);
                double amount = mod.m_128459_("Amount");
                switch (mod.m_128451_("Operation")) {
                    case 0 -> added += amount;
                    case 1 -> multiplyBase += amount;
                    case 2 -> multiplyTotal *= (1.0 + amount);
                    default -> { }
                }
            }
            double value = (added + added * multiplyBase) * multiplyTotal;
            return value > 0.0 ? value : DEFAULT_MAX_HEALTH;
        }
        return DEFAULT_MAX_HEALTH;
    }
}
