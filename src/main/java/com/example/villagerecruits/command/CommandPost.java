package com.example.villagerecruits.command;

import com.example.villagerecruits.assessment.CombatStrength;
import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

/**
 * Turns a contingent's strength against the threat it faces into a field order, lets its
 * captain override that order, rotates wounded men out of the line and picks reinforcements.
 */
public final class CommandPost {

    private CommandPost() {}

    private static final double RECOMMIT = 1.6;

    /** Game time of each recruit's last transfer, keyed by his UUID. */
    private static final Map<UUID, Long> LAST_TRANSFER = new ConcurrentHashMap<>();

    public static void reset() {
        LAST_TRANSFER.clear();
    }

    /** The live men of one side, their summed strength, how many shoot, and the largest head count seen. */
    public record Contingent(List<AbstractRecruitEntity> men, double strength, int ranged, int peak) {
        public int alive() { return men.size(); }

        /** Share of the live men who are shooters. */
        public double rangedFraction() {
            return men.isEmpty() ? 0.0 : (double) ranged / men.size();
        }

        /** Fraction of the peak company lost; 0 when no peak is known. */
        public double lossFraction() {
            if (peak <= 0) return 0.0;
            return Math.max(0.0, (double) (peak - men.size()) / (double) peak);
        }
    }

    /** Measures only the recruits that are alive and still present. */
    public static Contingent measure(List<AbstractRecruitEntity> men, int peak) {
        if (men == null || men.isEmpty()) return new Contingent(List.of(), 0.0, 0, Math.max(peak, 0));
        List<AbstractRecruitEntity> live = new ArrayList<>(men.size());
        double strength = 0.0;
        int ranged = 0;
        for (AbstractRecruitEntity r : men) {
            if (r == null || !r.m_6084_() || r.m_213877_()) continue;
            live.add(r);
            strength += CombatStrength.of(r, false);
            if (ThreatReport.isShooter(r)) ranged++;
        }
        return new Contingent(live, strength, ranged, Math.max(peak, live.size()));
    }

    /**
     * The order for a contingent facing {@code enemy}. Any order at least as aggressive as
     * {@code geometricFloor} comes back as {@code geometricFloor}.
     */
    public static FieldOrder order(ThreatReport enemy,
                                   Contingent own,
                                   FieldOrder geometricFloor) {
        return order(enemy, own, geometricFloor, false);
    }

    /**
     * {@code alreadyAvoiding} raises the avoid threshold by {@link #RECOMMIT}, so a withdrawal
     * is not reversed at the same ratio that called it.
     */
    public static FieldOrder order(ThreatReport enemy,
                                   Contingent own,
                                   FieldOrder geometricFloor,
                                   boolean alreadyAvoiding) {
        if (enemy == null || !enemy.any()) return FieldOrder.HOLD;
        if (own == null || own.alive() == 0) return FieldOrder.AVOID;

        double ratio = enemy.strength() <= 0.0 ? Double.MAX_VALUE : own.strength() / enemy.strength();
        double avoidAt = VRConfig.COMMON.COMMAND_AVOID_RATIO.get();
        if (alreadyAvoiding) avoidAt *= RECOMMIT;

        FieldOrder wanted;
        if (ratio < avoidAt) {
            wanted = FieldOrder.AVOID;
        } else if (own.rangedFraction() >= VRConfig.COMMON.COMMAND_SKIRMISH_RANGED_FRACTION.get()
                && ratio < VRConfig.COMMON.COMMAND_ENGAGE_RATIO.get() * 1.5) {
            // A mostly ranged force skirmishes until it is well above the engage ratio.
            wanted = FieldOrder.SKIRMISH;
        } else if (ratio >= VRConfig.COMMON.COMMAND_ENGAGE_RATIO.get()) {
            wanted = FieldOrder.ENGAGE;
        } else {
            wanted = FieldOrder.HOLD;
        }

        return geometricFloor != null && wanted.atLeastAsAggressiveAs(geometricFloor)
                ? geometricFloor : wanted;
    }

    /**
     * The order once the captain has had his say, whether he stands off, whether he refused
     * the order given, and whether he flees.
     */
    public record Decision(FieldOrder order, boolean standOff, boolean disobeyed, boolean shouldFlee) {}

    public static Decision commanderOverride(AbstractRecruitEntity commander,
                                             FieldOrder ordered,
                                             Contingent own,
                                             ThreatReport enemy) {
        if (ordered == null) ordered = FieldOrder.HOLD;
        if (commander == null || !commander.m_6084_()) {
            return new Decision(ordered, false, false, false);
        }

        boolean standOff = Morale.commanderShouldStandOff(commander);
        double lost = own == null ? 0.0 : own.lossFraction();
        double ownStrength = own == null ? 0.0 : own.strength();
        double enemyStrength = enemy == null ? 0.0 : enemy.strength();

        // He pulls back when his own nerve fails or the losses pass the break fraction.
        boolean bleedingOut = lost >= VRConfig.COMMON.COMMAND_BREAK_LOSS_FRACTION.get();
        boolean disobey = Morale.commanderShouldRetreat(commander) || bleedingOut;
        boolean shouldFlee = false;
        if (disobey) {
            ordered = ordered.pullBack();
        }

        if (Morale.breaks(commander, ownStrength, enemyStrength, lost)) {
            shouldFlee = true;
        }

        return new Decision(ordered, standOff, disobey, shouldFlee);
    }

    /**
     * Withdraws wounded and panicking men, under the cap. Returns how many are out of the
     * line after this pass.
     */
    public static int rotateWounded(ServerLevel level,
                                    Contingent own,
                                    ThreatReport enemy,
                                    String factionId) {
        if (own == null || own.alive() == 0) return 0;
        double ownStrength = own.strength();
        double enemyStrength = enemy == null ? 0.0 : enemy.strength();
        double lost = own.lossFraction();
        long now = level == null ? 0L : level.m_46467_();

        int out = 0;
        List<AbstractRecruitEntity> candidates = null;
        for (AbstractRecruitEntity r : own.men()) {
            if (!Morale.isVillageSoldier(r)) continue;
            // A man already out of the line counts against the cap while his leave lasts.
            if (Morale.isOutOfLine(r)) {
                if (Morale.stillOut(r, now)) { out++; continue; }
                // His leave is up: bring him back, and note a refused rotation if he still wants one.
                Morale.rejoin(r);
                if (Morale.wantsRotation(r)) Morale.noteRotationRefused(r, now);
            }

            if (Morale.breaks(r, ownStrength, enemyStrength, lost)) {
                // A broken man who finds a refuge leaves the field.
                if (Refuge.desert(level, r, factionId)) continue;
            }

            if (Morale.panics(r)) {
                Morale.withdraw(level, r, false);
                out++;
                continue;
            }

            if (Morale.canRotate(r, now)) {
                if (candidates == null) candidates = new ArrayList<>();
                candidates.add(r);
                continue;
            }

            // Nothing to do with him: return him to the line.
            if (!Morale.wantsRotation(r)) Morale.rejoin(r);
        }

        if (candidates == null || candidates.isEmpty()) return out;

        int allowed = (int) Math.floor(own.peak() * VRConfig.COMMON.COMMAND_MAX_WITHDRAW_FRACTION.get());
        allowed = Math.max(1, allowed) - out;
        if (allowed <= 0) return out;

        // Weakest first, so the cap leaves the healthiest in the line.
        candidates.sort(Comparator.comparingDouble(Morale::health));
        for (AbstractRecruitEntity r : candidates) {
            if (allowed-- <= 0) break;
            Morale.withdraw(level, r, true);
            out++;
        }
        return out;
    }

    // ----------------------------------------------------------------- transfers

    /** False while {@code r} is still inside the transfer cooldown window. */
    public static boolean mayTransfer(AbstractRecruitEntity r, long now) {
        if (r == null) return false;
        Long last = LAST_TRANSFER.get(r.m_20148_());
        return last == null
                || (now - last) >= VRConfig.COMMON.COMMAND_TRANSFER_COOLDOWN_TICKS.get();
    }

    /** Stamps {@code r} so he is not shifted again until the cooldown elapses. */
    public static void noteTransfer(AbstractRecruitEntity r, long now) {
        if (r != null) LAST_TRANSFER.put(r.m_20148_(), now);
    }

    /** The most men that may be transferred in one pass. */
    public static int transferBudget() {
        return VRConfig.COMMON.COMMAND_TRANSFER_MAX_PER_PASS.get();
    }

    /**
     * Picks up to {@code count} fresh men from {@code from} as reinforcements, healthiest
     * first, never stripping a contingent bare.
     */
    public static List<AbstractRecruitEntity> pickReinforcements(Contingent from, int count) {
        if (from == null || from.alive() <= 1 || count <= 0) return List.of();
        List<AbstractRecruitEntity> pool = new ArrayList<>(from.men());
        pool.removeIf(r -> !Morale.isVillageSoldier(r) || Morale.isOutOfLine(r));
        // Leave at least one fresh man behind.
        int spare = Math.min(count, Math.max(0, pool.size() - 1));
        if (spare <= 0) return List.of();
        pool.sort(Comparator.comparingDouble(Morale::health).reversed());
        return new ArrayList<>(pool.subList(0, spare));
    }
}
