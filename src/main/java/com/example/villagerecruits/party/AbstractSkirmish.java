package com.example.villagerecruits.party;

import com.example.villagerecruits.assessment.MusterRoll;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.AbstractRecruit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/**
 * Resolves an engagement fought off stage between two
 * {@link MarchingParty marching parties}: picks a winner from their
 * strengths and removes the dead from both sides, paper men first and
 * standing bodies after.
 *
 * @see MarchingParty
 */
public final class AbstractSkirmish
{
    private AbstractSkirmish() {}

    /** The outcome: who won, and how many men each side lost. */
    public record Result(boolean attackerWon, int attackerLosses, int defenderLosses)
    {
        public boolean bloodless() { return attackerLosses == 0 && defenderLosses == 0; }
    }

    /** Resolves using each party's current strength. */
    public static Result resolve(ServerLevel level, MarchingParty attacker, MarchingParty defender)
    {
        double att = Math.max(0, attacker.strength(level));
        double def = Math.max(0, defender.strength(level));
        return resolve(level, attacker, defender, att, def);
    }

    /**
     * Resolves between the given strengths. The strength ratio, raised to
     * {@code ABSTRACT_COMBAT_DECISIVENESS}, decides the attacker's odds;
     * a side with no strength loses without a fight. Losses on both sides
     * are scaled by the winner's odds and the configured loser and winner
     * loss shares.
     */
    public static Result resolve(ServerLevel level,
                                  MarchingParty attacker, MarchingParty defender,
                                  double att, double def)
    {
        RandomSource rng = level.f_46441_;

        if (att <= 0 && def <= 0) return new Result(false, 0, 0);
        if (att <= 0) return new Result(false, 0, 0);
        if (def <= 0) return new Result(true, 0, 0);

        double sharpness = VRConfig.COMMON.ABSTRACT_COMBAT_DECISIVENESS.get();
        double attPower = Math.pow(att, sharpness);
        double defPower = Math.pow(def, sharpness);

        double attackerOdds = attPower / (attPower + defPower);
        boolean attackerWon = rng.m_188500_() < attackerOdds;

        // The winner's odds scale the losses: the likelier the win, the
        // more the loser bleeds and the less the winner does.
        double margin = attackerWon ? attackerOdds : (1.0 - attackerOdds);

        double loserShare = VRConfig.COMMON.ABSTRACT_COMBAT_LOSER_LOSSES.get() * margin;
        double winnerShare = VRConfig.COMMON.ABSTRACT_COMBAT_WINNER_LOSSES.get() * (1.0 - margin) * 2.0;

        MarchingParty winner = attackerWon ? attacker : defender;
        MarchingParty loser = attackerWon ? defender : attacker;

        int winnerDead = casualties(rng, winner.size(), winnerShare);
        int loserDead = casualties(rng, loser.size(), loserShare);

        kill(level, winner, winnerDead);
        kill(level, loser, loserDead);

        return attackerWon
                ? new Result(true, winnerDead, loserDead)
                : new Result(false, loserDead, winnerDead);
    }

    /** Stochastic rounding of {@code size * share}, so fractional losses
     *  still happen in proportion on average. */
    private static int casualties(RandomSource rng, int size, double share)
    {
        if (size <= 0 || share <= 0) return 0;
        double exact = size * Math.max(0, Math.min(1.0, share));
        int whole = (int) Math.floor(exact);
        if (rng.m_188500_() < (exact - whole)) whole++;
        return Math.min(size, whole);
    }

    /**
     * Removes {@code n} men: paper men first, weakest sendable ones before
     * the rest, then standing men.
     */
    private static void kill(ServerLevel level, MarchingParty party, int n)
    {
        if (n <= 0) return;

        // Weakest sendable men go first, but the held-back men are still
        // expendable after them (see MusterRoll#sendableWeakestFirst).
        List<AbstractRecruit> order = MusterRoll.sendableWeakestFirst(party.paper);
        List<AbstractRecruit> alsoHeldBack = new ArrayList<>();
        for (AbstractRecruit man : party.paper)
            if (!order.contains(man)) alsoHeldBack.add(man);
        order.addAll(alsoHeldBack);

        int left = n;
        for (AbstractRecruit man : order)
        {
            if (left <= 0) break;
            party.paper.remove(man);
            left--;
        }

        if (left <= 0) return;

        // Standing men: discard the body if it is loaded, then drop the id.
        List<UUID> bodies = new ArrayList<>(party.standing);
        for (UUID id : bodies)
        {
            if (left <= 0) break;
            Entity body = level.m_8791_(id);
            if (body != null) body.m_146870_();
            party.standing.remove(id);
            left--;
        }
    }

}
