package com.example.villagerecruits.assessment;

import com.example.villagerecruits.armory.TechRequirements;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.npcgroups.EliteRecruitManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;

/**
 * The combat-strength formula, shared by live recruits and by callers that only
 * hold a recruit's recorded stats ({@link MusterRoll}).
 *
 * <pre>  strength = BASE
 *              + armour          * 0.15
 *              + maxHealth       * 0.02
 *              + equipped weapon bonus
 *              + (leader ? LEADER_BONUS : 0)
 *              + (elite ? elite bonus : 0)</pre>
 *
 * The elite bonus is derived from the configured elite damage and attack-speed
 * multipliers ({@code Elite_Damage_Mult} / {@code Elite_Attack_Speed_Mult}).
 */
public final class CombatStrength {

    /** Every member counts at least this much even before gear/health/rank. */
    public static final double BASE = 1.0;

    /** Flat bonus for the leader, on top of every other term. */
    public static final double LEADER_BONUS = 3.0;

    private CombatStrength() {}

    /**
     * Combat strength of a live recruit; a null or dead recruit counts as
     * {@link #BASE}. {@code isLeader} is supplied by the caller.
     */
    public static double of(AbstractRecruitEntity r, boolean isLeader) {
        if (r == null || r.m_21224_()) return BASE;
        return assemble(r.m_21230_(), r.m_21233_(), isLeader,
                EliteRecruitManager.isElite(r), r.m_21205_());
    }

    /** Unit of strength for a member this process isn't simulating. */
    public static double unloaded() {
        return BASE;
    }

    /** The elite term on its own, for callers scoring something they hold as a list, not an entity. */
    public static double eliteBonus() {
        double dmgMult = VRConfig.COMMON.ELITE_DAMAGE_MULT.get();
        double atkMult = VRConfig.COMMON.ELITE_ATTACK_SPEED_MULT.get();
        return Math.max(0.0, 2.0 * (dmgMult - 1.0) + (atkMult - 1.0));
    }

    /**
     * The formula with explicit inputs, so a caller that cannot hold a live
     * entity can still be scored.
     */
    public static double assemble(double armourValue, double maxHealth, boolean isLeader,
                                  boolean isElite, ItemStack mainHand) {
        double s = BASE;
        s += armourValue * 0.15;
        s += maxHealth * 0.02;
        if (isLeader) s += LEADER_BONUS;
        if (isElite) s += eliteBonus();
        s += weaponBonus(mainHand);
        return s;
    }

    /**
     * Weapon term: firearms get the configured firearm bonus, bows and
     * crossbows a fixed 1.5 times the melee scale, tiered items their tier's
     * attack damage times the melee scale; anything else adds nothing.
     */
    public static double weaponBonus(ItemStack held) {
        if (held == null || held.m_41619_()) return 0.0;
        if (TechRequirements.requiredForHeldWeapon(held.m_41720_()) != null) {
            return VRConfig.COMMON.STRENGTH_FIREARM_BONUS.get();
        }
        double meleeScale = VRConfig.COMMON.STRENGTH_MELEE_SCALE.get();
        if (held.m_41720_() instanceof BowItem || held.m_41720_() instanceof CrossbowItem) {
            return 1.5 * meleeScale;
        }
        if (held.m_41720_() instanceof TieredItem t) {
            return t.m_43314_().m_6631_() * meleeScale;
        }
        return 0.0;
    }

    /** True if the held weapon is a firearm. */
    public static boolean hasFirearm(AbstractRecruitEntity r) {
        if (r == null) return false;
        ItemStack held = r.m_21205_();
        return !held.m_41619_() && TechRequirements.requiredForHeldWeapon(held.m_41720_()) != null;
    }
}
