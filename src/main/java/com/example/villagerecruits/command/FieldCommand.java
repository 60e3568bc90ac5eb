/*
 * Every 40 game ticks, commands each side of every battle in the FIGHTING state and of every siege
 * whose centre passes the level check. For each side it gathers the live recruits and measures
 * them and their foe through CommandPost. It then finds or elects a captain, lets him override the
 * order, rotates the wounded, and has a broken captain desert or a nervous one withdraw. Captains
 * are remembered per faction and site in a shared map. The field-commander tag on a recruit's
 * persistent data ties the marked body to that memory.
 */
package com.example.villagerecruits.command;

import com.example.villagerecruits.assessment.CombatStrength;
import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleData;
import com.example.villagerecruits.battles.SiegeWatch;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.npcgroups.VillageCommanderManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;

/**
 * The slow loop that commands each side of every fighting battle and every watched siege.
 *
 * <p>Each pass it finds or elects a captain per side, works out the field order through
 * {@link CommandPost}, rotates the wounded, and lets a broken captain flee or stand off.</p>
 */
public final class FieldCommand {

    private FieldCommand() {}

    /**
     * FieldCaptain.mark sets this flag and unmark removes it; electCaptain reads it to find the
     * current captain among the men.
     */
    public static final String TAG_FIELD_COMMANDER = "VR_FieldCmd";

    /** Game ticks between passes. */
    public static final int INTERVAL_TICKS = 40;

    /** One captain per faction per site. */
    private static final Map<String, UUID> CAPTAINS = new ConcurrentHashMap<>();

    /**
     * Only the remembered UUIDs are dropped; tags already on recruits stay, so the next pass
     * adopts the first marked man it meets and unmarks any other.
     */
    public static void reset() {
        CAPTAINS.clear();
    }

    public static void tick(ServerLevel level) {
        if (level == null || !VRConfig.COMMON.COMMAND_ENABLED.get()) return;
        long now = level.m_46467_();
        // A pass runs only when game time is an exact multiple of the interval: time 1200 runs,
        // 1201 to 1239 skip.
        if ((now % INTERVAL_TICKS) != 0L) return;

        // Battles and sieges both run each pass.
        battles(level, now);
        sieges(level, now);
    }

    // ----------------------------------------------------------------- battles

    private static void battles(ServerLevel level, long now) {
        // Returns at once when no battle is active.
        if (BattleData.ACTIVE.isEmpty()) return;
        for (Battle b : BattleData.ACTIVE) {
            if (b == null || b.state != Battle.State.FIGHTING) continue;
            // Recruits whose UUIDs no longer resolve to a live, present entity drop out here.
            List<AbstractRecruitEntity> att = resolve(level, b.attackers);
            List<AbstractRecruitEntity> def = resolve(level, b.defenders);
            if (att.isEmpty() && def.isEmpty()) continue;
            // Each side is commanded with the other as its foe. The recorded starting count
            // becomes the peak for the loss fraction: attackerStart 10 with 6 alive gives 0.4.
            command(level, now, b.site, b.attackerFactionId, att, def, b.attackerStart);
            command(level, now, b.site, b.defenderFactionId, def, att, b.defenderStart);
        }
    }

    // ----------------------------------------------------------------- sieges

    /**
     * Sorts the village soldiers around each loaded siege by faction and commands both sides;
     * the defenders also count hostile players near the site as attackers.
     */
    private static void sieges(ServerLevel level, long now) {
        for (SiegeWatch.Contest c : SiegeWatch.all()) {
            // Contests without a centre, or whose centre fails the level check, are skipped.
            if (c == null || c.center == null || !level.m_46749_(c.center)) continue;
            double r = VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get();

            // The one-block box around the centre grows by the radius sideways but by at most 48
            // vertically. A radius of 64 gives a box 129 blocks wide and 97 tall.
            AABB box = new AABB(c.center).m_82377_(r, Math.min(r, 48.0), r);
            List<AbstractRecruitEntity> att = new ArrayList<>();
            List<AbstractRecruitEntity> def = new ArrayList<>();
            for (AbstractRecruitEntity e : level.m_6443_(AbstractRecruitEntity.class, box,
                    x -> x != null && x.m_6084_() && Morale.isVillageSoldier(x))) {
                // Soldiers with no faction, or belonging to neither side of the contest, are left
                // out of both lists.
                String side = factionOf(level, e);
                if (side == null) continue;
                if (side.equals(c.attackerFactionId)) att.add(e);
                else if (side.equals(c.defenderFactionId)) def.add(e);
            }
            if (att.isEmpty() && def.isEmpty()) continue;

            // Players hostile to the defenders count against them.
            List<LivingEntity> attackingSide = new ArrayList<>(att);
            // The first defender stands in for his side when judging players, so only players
            // FactionTargeting counts as his enemies join the attackers.
            if (!def.isEmpty()) {
                AbstractRecruitEntity probe = def.get(0);
                for (Player p : level.m_45976_(Player.class, box)) {
                    if (p != null && p.m_6084_() && !p.m_5833_() && !p.m_7500_()
                            && FactionTargeting.isEnemy(probe, p)) attackingSide.add(p);
                }
            }

            // Both sides use their current head count as the starting strength. Their loss
            // fraction is therefore zero unless measure drops some of these men.
            if (c.attackerFactionId != null) command(level, now, c.center, c.attackerFactionId, att, def, att.size());
            if (c.defenderFactionId != null) {
                command(level, now, c.center, c.defenderFactionId, def, attackingSide, def.size());
            }
        }
    }

    // ----------------------------------------------------------------- one contingent

    /**
     * Orders one side, rotates its wounded, and acts on its captain's decision.
     */
    private static void command(ServerLevel level,
                                long now,
                                BlockPos site,
                                String factionId,
                                List<AbstractRecruitEntity> own,
                                List<? extends LivingEntity> foe,
                                int startingStrength) {
        // A side with no faction or no live men gets no order, rotation or captain.
        if (factionId == null || own.isEmpty()) return;

        ThreatReport enemy = ThreatReport.of(foe);
        CommandPost.Contingent force = CommandPost.measure(own, startingStrength);
        AbstractRecruitEntity captain = electCaptain(level, own, factionId, now, site);

        // ENGAGE is passed as the floor, so any order at least as aggressive as ENGAGE comes back
        // as ENGAGE.
        FieldOrder ordered = CommandPost.order(enemy, force, FieldOrder.ENGAGE);
        CommandPost.Decision d = CommandPost.commanderOverride(captain, ordered, force, enemy);

        // The log line is built only while watching, since formatting it costs work even though
        // note would discard it.
        if (CommandLog.watching()) {
            CommandLog.note(now, site, factionId,
                    "field order " + d.order() + " - " + force.alive()
                            + " men (strength " + String.format(Locale.ROOT,
                                    "%.1f", force.strength()) + ") against "
                            + enemy.bodies() + " (strength "
                            + String.format(Locale.ROOT, "%.1f", enemy.strength()) + ")"
                            + (d.disobeyed() ? " - CAPTAIN REFUSED, pulling back" : ""));
        }

        // Rotation runs whatever the order.
        CommandPost.rotateWounded(level, force, enemy, factionId);

        // A village leader never deserts.
        boolean villageLeader = captain != null && captain.getPersistentData().m_128471_("VR_VillageLeader");

        // Fleeing takes precedence over standing off. A village leader is never sent to desert,
        // and falls through to the stand-off check instead.
        if (d.shouldFlee() && captain != null && !villageLeader) {
            if (CommandLog.watching()) {
                CommandLog.note(now, site, factionId, CommandLog.describe(captain)
                        + " ABANDONS the field - he will arrive at another village demoted");
            }
            com.example.villagerecruits.command.Refuge.desert(level, captain, factionId);
        } else if (captain != null && d.standOff()) {
            // A captain who should stand off withdraws from the fighting.
            Morale.withdraw(level, captain, true);
        }
    }

    /**
     * Returns the contingent's captain: a village leader or appointed commander if one is
     * present, else the marked or remembered field captain, else the strongest soldier.
     */
    private static AbstractRecruitEntity electCaptain(ServerLevel level,
                                                      List<AbstractRecruitEntity> own,
                                                      String factionId,
                                                      long now,
                                                      BlockPos site) {
        // A village leader or appointed commander in the contingent outranks any field captain and
        // is returned without touching the map or tags.
        for (AbstractRecruitEntity r : own) {
            if (Morale.isVillageSoldier(r)
                    && (r.getPersistentData().m_128471_("VR_VillageLeader")
                        || VillageCommanderManager.isCommander(r))) {
                return r;
            }
        }

        // The key pairs the faction with the site's packed position, so one faction at two sites
        // keeps two captains.
        String key = factionId + "@" + site.m_121878_();
        UUID held = CAPTAINS.get(key);
        AbstractRecruitEntity current = null;
        for (AbstractRecruitEntity r : own) {
            if (!r.getPersistentData().m_128471_(TAG_FIELD_COMMANDER)) continue;
            // The first marked man who matches the remembered UUID, or the first marked man at all
            // when none is remembered, becomes current. Every later marked man is unmarked.
            if ((held == null || r.m_20148_().equals(held)) && current == null) {
                current = r;
            } else {
                // Only one marked captain is kept; release any other.
                FieldCaptain.unmark(r);
            }
        }
        // A remembered captain who carries no tag here is looked up by UUID. He is kept only if
        // alive, present and listed among this side's men; otherwise the memory is dropped.
        if (current == null && held != null) {
            Entity e = level.m_8791_(held);
            if (e instanceof AbstractRecruitEntity r && r.m_6084_() && !r.m_213877_() && own.contains(r)) return r;
            CAPTAINS.remove(key); // he is gone
        }
        // A marked captain who is not alive falls through to a fresh election.
        if (current != null && current.m_6084_()) {
            // Remember a marked captain found among the men.
            CAPTAINS.put(key, current.m_20148_());
            return current;
        }

        // The fallback picks the highest strength, keeping the earliest man on ties. Scores start
        // from -1, so any strength above that wins.
        AbstractRecruitEntity best = null;
        double bestScore = -1.0;
        for (AbstractRecruitEntity r : own) {
            if (!Morale.isVillageSoldier(r)) continue;
            double s = CombatStrength.of(r, false);
            if (s > bestScore) { bestScore = s; best = r; }
        }
        if (best == null) return null;

        // The new captain is remembered and tagged, so the next pass finds him through the tag
        // rather than electing again.
        CAPTAINS.put(key, best.m_20148_());
        com.example.villagerecruits.command.FieldCaptain.mark(best);
        if (com.example.villagerecruits.command.CommandLog.watching()) {
            com.example.villagerecruits.command.CommandLog.note(now, site, factionId,
                    com.example.villagerecruits.command.CommandLog.describe(best)
                    + " takes command in the field (strongest of " + own.size() + ")");
        }
        return best;
    }

    /**
     * Keeps only UUIDs that resolve to a recruit that is alive and not removed; order follows the
     * id list.
     */
    private static List<AbstractRecruitEntity> resolve(ServerLevel level, List<UUID> ids) {
        List<AbstractRecruitEntity> out = new ArrayList<>(ids.size());
        for (UUID id : ids) {
            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity r && r.m_6084_() && !r.m_213877_()) out.add(r);
        }
        return out;
    }

    /**
     * The faction tag in persistent data wins. Otherwise the scoreboard team name is used, and
     * null comes back when the entity has neither.
     */
    private static String factionOf(ServerLevel level, LivingEntity e) {
        String tag = e.getPersistentData().m_128461_("VillageFactionID");
        if (!tag.isEmpty()) return tag;
        PlayerTeam team = level.m_6188_().m_83500_(e.m_6302_());
        return team == null ? null : team.m_5758_();
    }
}
