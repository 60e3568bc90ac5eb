/*
 * Forces a fight between an attacker village and a defender village chosen around the calling
 * player. The attacker is the nearest valid attacker faction to the player, anchored at its claim
 * centre closest to the player. The defender is the ENEMY faction whose nearest centre lies
 * closest to that anchor. A per-attacker wall-clock cooldown kept in a static map throttles
 * repeats. After that, BattleManager.start is tried, and AssaultManager.launch is used when start
 * returns null.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleKind;
import com.example.villagerecruits.battles.BattleManager;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.diplomacy.AssaultManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;

public class ForceAttackCommand {

    /**
     * Holds the next allowed epoch-millisecond time for each attacker faction id. It is shared by
     * every caller, written each time the cooldown check passes, and this class never removes
     * entries.
     */
    private static final Map<String, Long> NEXT_TELEPORT_TIME = new HashMap<>();
    /**
     * This is the base wait only. Each use adds up to 2,000 ms of random jitter, so the effective
     * cooldown is 10 to 12 seconds.
     */
    private static final long TELEPORT_COOLDOWN_MS = 10_000;

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("village_force_attack")
                        .requires(src -> src.m_6761_(2))
                        .executes(ctx -> forceAttack(ctx.getSource()))
        );
    }

    private static int forceAttack(CommandSourceStack source) {
        if (!(source.m_81373_() instanceof Player player)) {
            source.m_81352_(Component.m_237113_("Only a player can use this command."));
            return 0;
        }

        ServerLevel level = (ServerLevel) player.m_9236_();

        // 1. Trova il villaggio più vicino
        VillageFaction attacker = VillageFactionManager.getNearestValidAttackerFaction(level, player.m_20183_());
        if (attacker == null) {
            source.m_81352_(Component.m_237113_("No nearby village found."));
            return 0;
        }
        List<BlockPos> centersA = VillageClaimIntegration.getCentersForFaction(level, attacker.id);
        if (centersA == null || centersA.isEmpty()) {
            source.m_81352_(Component.m_237113_("The attacking village has no valid claims."));
            return 0;
        }

        // When the attacker has several centres, the attack is anchored at the one closest to
        // where the player stands.
        BlockPos attackerCenter = centersA.stream()
                .min((a,b) -> Double.compare(a.m_123331_(player.m_20183_()), b.m_123331_(player.m_20183_())))
                .orElse(null);
        if (attackerCenter == null) {
            source.m_81352_(Component.m_237113_("Cannot determine the attacking center."));
            return 0;
        }

        // 3. Trova il villaggio nemico più vicino a attackerCenter
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        VillageFaction foundDefender = null;
        double bestDist = Double.MAX_VALUE;

        // Null entries, the attacker itself and any faction the diplomacy manager does not rate
        // ENEMY are skipped, so allies and neutrals are never picked. On equal distances the first
        // faction found wins, because only a strictly smaller distance replaces the best.
        for (VillageFaction vfB : VillageFactionManager.getAllFactions()) {
            if (vfB == null || vfB.id == null || vfB.id.equals(attacker.id)) continue;
            if (diplo.getRelation(attacker.id, vfB.id) != RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) continue;

            List<BlockPos> centersB = VillageClaimIntegration.getCentersForFaction(level, vfB.id);
            if (centersB == null || centersB.isEmpty()) continue;

            BlockPos nearestB = centersB.stream()
                    .min((a,b) -> Double.compare(a.m_123331_(attackerCenter), b.m_123331_(attackerCenter)))
                    .orElse(null);
            if (nearestB == null) continue;

            double dist = nearestB.m_123331_(attackerCenter);
            if (dist < bestDist) {
                bestDist = dist;
                foundDefender = vfB;
            }
        }

        if (foundDefender == null) {
            source.m_81352_(Component.m_237113_("No valid enemy village found."));
            return 0;
        }
        VillageFaction defenderFinalRef = foundDefender;
        // The defender's centre nearest attackerCenter is worked out again because the loop kept
        // only the faction, not its position.
        List<BlockPos> centersB = VillageClaimIntegration.getCentersForFaction(level, foundDefender.id);
        if (centersB == null || centersB.isEmpty()) {
            source.m_81352_(Component.m_237113_("The enemy village has no valid claims."));
            return 0;
        }

        BlockPos defenderCenter = centersB.stream()
                .min((a,b) -> Double.compare(a.m_123331_(attackerCenter), b.m_123331_(attackerCenter)))
                .orElse(null);
        if (defenderCenter == null) {
            source.m_81352_(Component.m_237113_("Cannot determine the enemy center."));
            return 0;
        }

        // 4. Cooldown anti-abuso
        long nowMs = System.currentTimeMillis();
        long nextAllowed = NEXT_TELEPORT_TIME.getOrDefault(attacker.id, 0L);
        if (nowMs < nextAllowed) {
            // The remaining time is rounded up to whole seconds. For example, 1,500 ms left gives
            // (1500+999)/1000 = 2, and 1 ms left still reports 1.
            long wait = (nextAllowed - nowMs + 999) / 1000;
            source.m_81352_(Component.m_237113_("Forced teleport cooldown active. Try again in " + wait + " seconds."));
            return 0;
        }
        // The cooldown is recorded before any battle or siege starts, so the next call for this
        // attacker is blocked however the launch turns out.
        NEXT_TELEPORT_TIME.put(attacker.id, nowMs + TELEPORT_COOLDOWN_MS + (long)(Math.random() * 2000));

        // Battaglia sul campo; se non parte, si ripiega su un assedio.
        Battle forced = BattleManager.start(level, BattleKind.BATTLEFIELD, attacker, attackerCenter,
                foundDefender, defenderCenter);
        // A null result means no battlefield battle began. The same factions and centres are then
        // handed to an assault, and the message below reports a siege.
        if (forced == null) {
            AssaultManager.launch(level, attacker, attackerCenter, foundDefender, defenderCenter, false);
        }
        // defenderFinalRef is an effectively final copy of foundDefender, which the lambda needs
        // because foundDefender is reassigned inside the loop.
        source.m_288197_(() -> Component.m_237113_(
                (forced == null ? "Forced siege: "
                        : "Forced " + (forced.abstractMode ? "distant " : "nearby ") + "battle: ")
                        + attacker.id + " (" + attackerCenter + ") \u2192 "
                        + defenderFinalRef.id + " (" + defenderCenter + ")"),
                true);
        System.out.println("[VR ATTACK] Forced attack launched: attacker=" + attacker.id
                + " attackerCenter=" + attackerCenter + " defender=" + foundDefender.id
                + " defenderCenter=" + defenderCenter);
        // Returns 1 once a battle or siege has been attempted; every early exit returns 0.
        return 1;
    }

}
