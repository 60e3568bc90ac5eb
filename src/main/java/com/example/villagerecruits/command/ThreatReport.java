package com.example.villagerecruits.command;

import com.example.villagerecruits.assessment.CombatStrength;
import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * What is coming and how hard it hits, summed over a set of enemies.
 *
 * @param bodies    living enemies counted.
 * @param strength  their combined {@link CombatStrength}, players weighted by the
 *                  configured player threat weight.
 * @param ranged    how many of them fight at range.
 * @param players   how many of {@code bodies} are players.
 * @param anyThinking true when any of them is a recruit or a player.
 */
public record ThreatReport(int bodies, double strength, int ranged,
                           int players, boolean anyThinking) {

    /** Nobody out there. */
    public static final ThreatReport NONE = new ThreatReport(0, 0.0, 0, 0, false);

    public boolean any() { return bodies > 0; }

    /** The share of the enemies that fight at range; 0 when there are none. */
    public double rangedFraction() {
        return bodies <= 0 ? 0.0 : (double) ranged / (double) bodies;
    }

    public static ThreatReport of(java.util.Collection<? extends LivingEntity> enemies) {
        if (enemies == null || enemies.isEmpty()) return NONE;
        double playerWeight = VRConfig.COMMON.COMMAND_PLAYER_THREAT_WEIGHT.get();
        int bodies = 0;
        int ranged = 0;
        int players = 0;
        boolean thinking = false;
        double strength = 0.0;
        for (LivingEntity e : enemies) {
            if (e == null || !e.m_6084_() || e.m_213877_()) continue;
            bodies++;
            double s;
            if (e instanceof AbstractRecruitEntity r) {
                s = CombatStrength.of(r, false);
                thinking = true;
                if (isShooter(r)) ranged++;
            } else {
                // Not a recruit: judged by armour, max health and held weapon.
                double weapon = CombatStrength.weaponBonus(e.m_21205_());
                boolean playing = e instanceof Player;
                s = CombatStrength.assemble(
                        e.m_21230_(),                            // armour
                        e.m_21233_(),                            // max health
                        false,
                        false,
                        e.m_21205_());                           // main-hand item
                if (playing) {
                    players++;
                    thinking = true;
                    s *= playerWeight;
                    if (weapon > 0.0 && isRangedItem(e)) ranged++;
                }
            }
            strength += s;
        }
        if (bodies == 0) return NONE; // only dead or removed entities
        return new ThreatReport(bodies, strength, ranged, players, thinking);
    }

    /** Does this recruit fight at range: ordered to, carrying a firearm, or
     *  holding a bow, crossbow or trident? */
    public static boolean isShooter(AbstractRecruitEntity r) {
        if (r == null) return false;
        try {
            if (r.getShouldRanged()) return true;
        } catch (Throwable ignored) {}
        return CombatStrength.hasFirearm(r) || isRangedItem(r);
    }

    private static boolean isRangedItem(LivingEntity e) {
        var item = e.m_21205_().m_41720_();
        return item instanceof net.minecraft.world.item.BowItem
                || item instanceof net.minecraft.world.item.CrossbowItem
                || item instanceof net.minecraft.world.item.TridentItem;
    }
}
