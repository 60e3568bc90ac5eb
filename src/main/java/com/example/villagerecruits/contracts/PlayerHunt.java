package com.example.villagerecruits.contracts;

import com.example.villagerecruits.assessment.CombatStrength;
import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleData;
import com.example.villagerecruits.battles.BattleJoin;
import com.example.villagerecruits.battles.BattleKind;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.Allies;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.faction.WarReaction;
import com.example.villagerecruits.npcgroups.VillageUnderAttack;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Player hunts are scout-then-kill.
 *
 * A report does not despatch a hunting party right away. It despatches ONE scout, who after a
 * travel time looks at the player. What he sees (armour, health, held weapon and the player's own
 * recruits nearby) then decides the size of the kill group that is sent after the player.
 */
public final class PlayerHunt {
    private PlayerHunt() {}

    /** Marks a recruit sent out as a scout. */
    public static final String TAG_SCOUT = "VR_HunterScout";

    /** Marks the man leading a hunting party. */
    public static final String TAG_COMMANDER = "VR_HuntCommander";

    /** The center key of the faction center a hunter was sent from. */
    public static final String TAG_HUNT_HOME = "VR_HuntHome";

    /** Game time at which a hunter was spawned; retirement measures his age from this. */
    public static final String TAG_HUNT_BORN = "VR_HuntBorn";

    /** A scout on his way to a player, due to look at him at {@code withinTicks}. */
    private record Scout(String factionId, UUID playerId, long withinTicks, BlockPos from) {}

    /** What a scout saw of a player, when, and the center he was sent from. */
    private record Report(double strength, int escorts, long at, BlockPos from) {}

    private static String key(String factionId, UUID playerId) {
        return factionId + "|" + playerId;
    }

    public static void reset() {
        SCOUTS.clear();
        REPORTS.clear();
    }

    // ---- outstanding business: send a scout before you send a hunt ----

    /**
     * The pending scouts, one per (faction, player). While a scout is out, a new report does not
     * send a second one.
     */
    private static final java.util.Map<String, Scout> SCOUTS = new java.util.HashMap<>();

    /** The latest report per (faction, player). */
    private static final Map<String, Report> REPORTS = new HashMap<>();

    /**
     * Accept that {@code target} was reported to {@code faction}. Sends a scout first when the
     * config asks for one, otherwise answers with a kill group of the configured bounty size.
     *
     * @param answering the center the scout is sent from.
     * @return whether a scout or kill group was actually sent.
     */
    public static boolean onSpotted(ServerLevel level, VillageFaction faction,
            ServerPlayer target, BlockPos answering) {
        if (level == null || faction == null || target == null || answering == null) return false;

        final String k = key(faction.id, target.m_20148_());
        // A fresh report on this player already exists: strike on it instead of scouting again.
        final Report have = REPORTS.get(k);
        if (have != null
                && level.m_46467_() - have.at() <= VRConfig.COMMON.HUNT_REPORT_LIFETIME_TICKS.get()) {
            REPORTS.remove(k);
            return sendKillGroup(level, faction, target, have);
        }
        if (SCOUTS.containsKey(k)) return false;

        if (!VRConfig.COMMON.HUNT_SCOUT_FIRST.get()) {
            return sendKillGroup(level, faction, target, null);
        }
        return sendScout(level, faction, target, answering, k);
    }

    private static boolean sendScout(ServerLevel level, VillageFaction faction,
            ServerPlayer target, BlockPos from, String k) {
        // The scout looks at the player once the travel time has passed.
        final long travel = VRConfig.COMMON.HUNT_SCOUT_TRAVEL_TICKS.get();
        SCOUTS.put(k, new Scout(faction.id, target.m_20148_(),
                level.m_46467_() + travel, from));
        return true;
    }

    /**
     * Let every scout whose travel time is up look at his player, then send the kill group sized
     * by what he saw.
     */
    public static void tick(ServerLevel level) {
        if (level == null || SCOUTS.isEmpty()) return;
        final long now = level.m_46467_();
        final List<String> done = new java.util.ArrayList<>();
        for (var e : new java.util.ArrayList<>(SCOUTS.entrySet())) {
            final Scout s = e.getValue();
            if (now < s.withinTicks()) continue;

            final var target = level.m_7654_().m_6846_().m_11259_(s.playerId());
            if (target == null || target.m_9236_() != level) {
                // The player is gone or in another level: drop the scout.
                done.add(e.getKey());
                continue;
            }

            // A player inside another faction's village cannot be looked at.
            if (hidingInAVillage(level, target, s.factionId())) {
                // Try again after another travel interval.
                SCOUTS.put(e.getKey(), new Scout(s.factionId(), s.playerId(),
                        now + VRConfig.COMMON.HUNT_SCOUT_TRAVEL_TICKS.get(), s.from()));
                continue;
            }
            done.add(e.getKey());

            final VillageFaction faction = VillageFactionManager.getFaction(s.factionId());
            if (faction == null) continue;

            // Look at the player and show the scout to him.
            final Report report = look(level, target, s.from());
            REPORTS.put(e.getKey(), report);
            showScout(level, faction, target, s.from());
            REPORTS.remove(e.getKey());

            // Then send the kill group, sized to what he saw.
            sendKillGroup(level, faction, target, report);
        }
        for (String k : done) SCOUTS.remove(k);
    }

    /** Whether the player stands in a village claimed by a faction other than {@code mine}. */
    private static boolean hidingInAVillage(ServerLevel level, ServerPlayer player, String mine) {
        try {
            final String owner =
                    com.example.villagerecruits.claim.VillageClaimIntegration.getFactionIdAt(
                            level, player.m_20183_());
            return owner != null && !owner.equals(mine);
        } catch (RuntimeException ignored) {
            return false; // Claims unavailable: there are no walls to hide behind.
        }
    }

    /**
     * What the scout sees: the player's armour, health and held weapon, and how many of his own
     * recruits are near him.
     */
    private static Report look(ServerLevel level, ServerPlayer player, BlockPos from) {
        double armour = 0.0;
        for (ItemStack worn : player.m_150109_().f_35975_) {
            if (worn != null && worn.m_41720_() instanceof ArmorItem piece) {
                armour += piece.m_40404_();
            }
        }
        final double strength = CombatStrength.assemble(
                armour, player.m_21233_(), false, false, player.m_21205_());

        int escorts = 0;
        try {
            final double r = VRConfig.COMMON.HUNT_ESCORT_SCAN_RADIUS.get();
            for (var e : level.m_6443_(AbstractRecruitEntity.class,
                    player.m_20191_().m_82400_(r),
                    x -> x != null && x.m_6084_() && !x.m_213877_())) {
                if (player.m_20148_().equals(e.getOwnerUUID())) escorts++;
            }
        } catch (RuntimeException ignored) {}
        return new Report(strength, escorts, level.m_46467_(), from);
    }

    private static void showScout(ServerLevel level, VillageFaction faction,
            ServerPlayer target, BlockPos from) {
        final double standoff = VRConfig.COMMON.HUNT_SCOUT_STANDOFF.get();
        final BlockPos spot = VRSpawn.deploySpotAround(
                level, target.m_20183_(), standoff, level.f_46441_.m_188500_() * Math.PI * 2);
        if (spot == null) return;

        final List<AbstractRecruit> one = com.example.villagerecruits.party.PartyMuster
                .raise(level, faction, from, 1, VRConfig.COMMON.HUNT_GARRISON_KEEP.get(), false);
        if (one.isEmpty()) return;

        final AbstractRecruitEntity body = one.get(0).materializeAndGet(
                level, spot, r -> stampHunter(level, faction, r, from, true));
        if (body == null) {
            com.example.villagerecruits.party.PartyMuster.disband(level, faction, from, one);
            return;
        }
        // Tell the player he is being watched.
        target.m_213846_(Component.m_237113_("[Bounty] ")
                .m_130940_(ChatFormatting.DARK_RED)
                .m_7220_(Component.m_237113_(faction.id + " has been watching you.")
                        .m_130940_(ChatFormatting.GRAY)));
    }

    /**
     * Raise the kill group and place it around the player. Without a report the party has the
     * configured bounty size and is raised at the faction center nearest the player.
     */
    private static boolean sendKillGroup(ServerLevel level, VillageFaction faction,
            ServerPlayer target, Report report) {
        final BlockPos from = report != null ? report.from()
                : VillageFactionManager.getNearestCenterOfFaction(
                        level, faction, target.m_20183_());
        if (from == null) return false;
        if (!inADecentSituation(level, faction, from)) return false;

        final int want = report == null ? VRConfig.COMMON.BOUNTY_PARTY_SIZE.get()
                : partySizeFor(report);

        final List<AbstractRecruit> men = com.example.villagerecruits.party.PartyMuster.raise(
                level, faction, from, want, VRConfig.COMMON.HUNT_GARRISON_KEEP.get(), false);
        if (men.isEmpty()) return false;

        final AbstractRecruit best = strongest(men);
        final double distance = VRConfig.COMMON.BOUNTY_PARTY_DISTANCE.get();
        int placed = 0;
        final List<AbstractRecruit> unplaced = new java.util.ArrayList<>();
        for (int i = 0; i < men.size(); i++) {
            final AbstractRecruit man = men.get(i);
            final double angle = (Math.PI * 2 * i / Math.max(1, men.size()))
                    + level.f_46441_.m_188500_() * 0.4;
            final BlockPos spot = VRSpawn.deploySpotAround(
                    level, target.m_20183_(), distance, angle);
            if (spot == null) { unplaced.add(man); continue; }
            final boolean leads = man == best;
            final BlockPos mark = target.m_20183_();
            final AbstractRecruitEntity body = man.materializeAndGet(level, spot, r -> {
                stampHunter(level, faction, r, from, false);
                // Point the party at where the player stands.
                r.getPersistentData().m_128405_("VR_AttackCX", mark.m_123341_());
                r.getPersistentData().m_128405_("VR_AttackCY", mark.m_123342_());
                r.getPersistentData().m_128405_("VR_AttackCZ", mark.m_123343_());
                if (leads) markCommander(r, faction);
            });
            if (body == null) unplaced.add(man); else placed++;
        }
        if (!unplaced.isEmpty()) {
            com.example.villagerecruits.party.PartyMuster.disband(level, faction, from, unplaced);
        }
        if (placed == 0) return false;

        target.m_213846_(Component.m_237113_("[Bounty] ")
                .m_130940_(ChatFormatting.DARK_RED)
                .m_7220_(Component.m_237113_(faction.id + " has sent " + placed + " men after you.")
                        .m_130940_(ChatFormatting.RED)));
        return true;
    }

    /**
     * One man per {@code HUNT_STRENGTH_PER_MAN} of the player's seen strength plus one per escort,
     * clamped between the bounty party size and the hunt party maximum.
     */
    private static int partySizeFor(Report report) {
        final double per = Math.max(0.1, VRConfig.COMMON.HUNT_STRENGTH_PER_MAN.get());
        int fromGear = (int) Math.ceil(report.strength() / per);
        int want = fromGear + report.escorts();
        final int min = VRConfig.COMMON.BOUNTY_PARTY_SIZE.get();
        final int max = VRConfig.COMMON.HUNT_PARTY_MAX.get();
        return Math.max(min, Math.min(max, want));
    }

    /** Whether the faction can spare a hunting party from {@code from} right now. */
    private static boolean inADecentSituation(ServerLevel level, VillageFaction faction, BlockPos from) {
        // Under attack at home: no men to spare.
        if (VillageUnderAttack.isUnderAttack(level, faction.id, from)) return false;

        // A faction that has turned defensive does not hunt.
        if (WarReaction.isDefensive(faction, level.m_46467_())) return false;

        // Only if there are men beyond the garrison that has to stay.
        return com.example.villagerecruits.party.PartyMuster.spareMen(
                level, faction, from, VRConfig.COMMON.HUNT_GARRISON_KEEP.get(), false) > 0;
    }

    /** The strongest man of the party, who will lead it. */
    private static AbstractRecruit strongest(List<AbstractRecruit> men) {
        AbstractRecruit best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (AbstractRecruit man : men) {
            final double s = com.example.villagerecruits.assessment.MusterRoll.strengthOf(man);
            if (s > bestScore) { bestScore = s; best = man; }
        }
        return best;
    }

    private static void stampHunter(ServerLevel level, VillageFaction faction,
            AbstractRecruitEntity r, BlockPos home, boolean scouting) {
        r.getPersistentData().m_128379_("VR_Hunter", true);
        if (scouting) r.getPersistentData().m_128379_(TAG_SCOUT, true);
        r.getPersistentData().m_128359_("VillageFactionID", faction.id);
        // When he was spawned: retirement measures his age from this.
        r.getPersistentData().m_128356_(TAG_HUNT_BORN, level.m_46467_());
        // The center he was sent from.
        r.getPersistentData().m_128356_(TAG_HUNT_HOME, com.example.villagerecruits.faction.VillageFaction.centerKey(home));
        r.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
        r.setIsOwned(true);
        r.m_21530_();

        final PlayerTeam team = level.m_6188_().m_83489_(faction.id);
        if (team != null) level.m_6188_().m_6546_(r.m_6302_(), team);

        // Only the kill group gets the hunter goals; a scout just watches.
        if (!scouting) com.example.villagerecruits.events.AttackGoalEvents.ensureHunterGoals(r);
    }

    /** Mark one man of a hunting party as its leader. */
    private static void markCommander(AbstractRecruitEntity r, VillageFaction faction) {
        r.getPersistentData().m_128379_(TAG_COMMANDER, true);
        r.m_6593_(Component.m_237113_(faction.id + " Captain"));
        r.m_20340_(true);
    }

    /**
     * Keep the hunting parties near {@code near} on him.
     *
     * A party that has reached a siege defended by its faction or an ally drops the hunt and joins
     * the defence. Otherwise every hunter within pursuit range is pointed at the player's current
     * position, and a party without a commander gets its strongest man as one.
     */
    public static void keepHunting(ServerLevel level, ServerPlayer near) {
        try {
            final double r = Math.max(VRConfig.COMMON.BOUNTY_PARTY_DISTANCE.get() * 2.0,
                    VRConfig.COMMON.HUNT_PURSUIT_RANGE.get());
            final AABB box = near.m_20191_().m_82400_(r);

            // Live hunters only, scouts excluded, grouped by faction.
            final java.util.Map<String, List<AbstractRecruitEntity>> byFaction =
                    new java.util.HashMap<>();
            for (var e : level.m_6443_(AbstractRecruitEntity.class, box, x ->
                    x != null && x.m_6084_() && !x.m_213877_()
                    && x.getPersistentData().m_128471_("VR_Hunter")
                    && !x.getPersistentData().m_128471_(TAG_SCOUT))) {
                final String f = e.getPersistentData().m_128461_("VillageFactionID");
                byFaction.computeIfAbsent(f, k -> new java.util.ArrayList<>()).add(e);
            }

            final BlockPos mark = near.m_20183_();
            final double leash = VRConfig.COMMON.HUNT_PURSUIT_RANGE.get();
            final double leashSq = leash * leash;
            for (var e : byFaction.entrySet()) {
                final List<AbstractRecruitEntity> party = e.getValue();

                // The party reached a siege its own faction or an ally defends: drop the hunt and
                // join the defence.
                final Battle defence = defensiveSiegeReached(level, near, e.getKey(), party);
                if (defence != null) {
                    final List<CompoundTag> kept = new java.util.ArrayList<>();
                    for (AbstractRecruitEntity hunter : party) kept.add(hunter.getPersistentData().m_6426_());
                    for (AbstractRecruitEntity hunter : party) clearHuntAssignment(hunter);
                    if (BattleJoin.reinforceDefenceWithLiveBodies(
                            level, party, e.getKey(), defence)) continue;
                    // Joining did not happen: the party keeps its hunt marks.
                    for (int i = 0; i < party.size() && i < kept.size(); i++) {
                        party.get(i).getPersistentData().m_128391_(kept.get(i));
                    }
                }

                // Point every hunter still within pursuit range at the player's current position.
                for (AbstractRecruitEntity x : party) {
                    if (x.m_20183_().m_123331_(mark) > leashSq) continue;
                    final CompoundTag pd = x.getPersistentData();
                    pd.m_128405_("VR_AttackCX", mark.m_123341_());
                    pd.m_128405_("VR_AttackCY", mark.m_123342_());
                    pd.m_128405_("VR_AttackCZ", mark.m_123343_());
                }

                // Name the strongest man commander if the party has none.
                if (party.stream().anyMatch(x -> x.getPersistentData().m_128471_(TAG_COMMANDER))) continue;

                AbstractRecruitEntity best = null;
                double bestScore = Double.NEGATIVE_INFINITY;
                for (AbstractRecruitEntity x : party) {
                    final double s = com.example.villagerecruits.assessment.CombatStrength.of(x, false);
                    if (s > bestScore) { bestScore = s; best = x; }
                }
                if (best == null) continue;
                final VillageFaction faction = VillageFactionManager.getFaction(e.getKey());
                if (faction != null) markCommander(best, faction);
            }
        } catch (RuntimeException ignored) { }
    }

    /**
     * An active siege defended by {@code hunterFaction} or an ally, with the quarry and at least one
     * live hunter of the party inside the defence radius of its center; null if there is none.
     */
    private static Battle defensiveSiegeReached(
            ServerLevel level, ServerPlayer quarry, String hunterFaction,
            List<AbstractRecruitEntity> party) {
        final double radius = VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get();
        final double radiusSq = radius * radius;
        // Iterate over a copy of the active battles.
        for (Battle battle : new java.util.ArrayList<>(BattleData.ACTIVE)) {
            if (battle == null || battle.isOver()
                    || battle.kind != BattleKind.SIEGE || battle.defenderCenter == null) continue;
            if (!Allies.isSelfOrAlly(battle.defenderFactionId, hunterFaction)) continue;
            // Only when the quarry himself is by the defended center.
            if (quarry.m_20183_().m_123331_(battle.defenderCenter) > radiusSq) continue;
            // Only a party with a hunter actually at the center counts as arrived.
            final boolean arrived = party.stream().anyMatch(h -> h != null && h.m_6084_()
                    && !h.m_213877_()
                    && h.m_20183_().m_123331_(battle.defenderCenter) <= radiusSq);
            if (arrived) return battle;
        }
        return null;
    }

    /** Strip a hunter of his hunt marks, his target and his movement orders. */
    private static void clearHuntAssignment(AbstractRecruitEntity hunter) {
        if (hunter == null) return;
        final var data = hunter.getPersistentData();
        data.m_128473_("VR_Hunter");
        data.m_128473_(TAG_SCOUT);
        data.m_128473_(TAG_COMMANDER);
        data.m_128473_(TAG_HUNT_HOME);
        data.m_128473_(TAG_HUNT_BORN);
        data.m_128473_("VR_AttackCX");
        data.m_128473_("VR_AttackCY");
        data.m_128473_("VR_AttackCZ");
        hunter.m_6710_(null);
        hunter.m_21573_().m_26573_();
        hunter.clearMovePos();
        hunter.clearHoldPos();
    }

    // ---- retirement ----

    /** Whether {@code e} is a hunter whose lifetime has not run out. */
    public static boolean isOnLiveHunt(ServerLevel level, Entity e) {
        if (e == null || !e.getPersistentData().m_128471_("VR_Hunter")) return false;
        return !isSpentHunter(e);
    }

    /**
     * Whether {@code e} is a hunter that has been out for {@code HUNT_LIFETIME_TICKS} or longer.
     * A lifetime of zero or less turns retirement off.
     */
    private static boolean isSpentHunter(Entity e) {
        if (e == null || !e.getPersistentData().m_128471_("VR_Hunter")) return false;
        final long lifetime = VRConfig.COMMON.HUNT_LIFETIME_TICKS.get();
        if (lifetime <= 0) return false;
        final long born = e.getPersistentData().m_128454_(TAG_HUNT_BORN);
        return e.m_9236_().m_46467_() - born >= lifetime;
    }

    /** Retire {@code e} if it is a spent hunter; returns whether it was retired. */
    public static boolean retireIfSpent(ServerLevel level, Entity e) {
        if (!isSpentHunter(e)) return false;
        retire(level, e);
        return true;
    }

    /**
     * Return a living recruit to the nearest center of his faction, then remove the body.
     */
    private static void retire(ServerLevel level, Entity e) {
        try {
            if (e instanceof com.talhanation.recruits.entities.AbstractRecruitEntity r && !r.m_21224_()) {
                final String fk = e.getPersistentData().m_128461_("VillageFactionID");
                final com.example.villagerecruits.faction.VillageFaction f =
                        com.example.villagerecruits.faction.VillageFactionManager.getFaction(fk);
                final BlockPos home = f == null ? null
                        : com.example.villagerecruits.faction.VillageFactionManager
                                .getNearestCenterOfFaction(level, f, e.m_20183_());
                if (f != null && home != null) {
                    com.example.villagerecruits.party.PartyMuster.disband(
                            level, f, home,
                            java.util.List.of(com.example.villagerecruits.economy.AbstractRecruit.capture(r)));
                }
            }
        } catch (RuntimeException ignored) { }
        e.m_146870_();
    }

    // The sweep runs at most every SWEEP_INTERVAL ticks, around every player of the level.
    private static long lastSweep = 0L;
    private static final long SWEEP_INTERVAL = 100L;
    private static final double SWEEP_RADIUS = 128.0;

    /** Forget the sweep clock so the next {@link #sweep} runs. */
    public static void resetSweep() { lastSweep = 0L; }

    /** Retire the spent hunters within {@code SWEEP_RADIUS} of any player in the level. */
    public static void sweep(ServerLevel level, long now) {
        final long lifetime = VRConfig.COMMON.HUNT_LIFETIME_TICKS.get();
        if (lifetime <= 0) return;
        if (now - lastSweep < SWEEP_INTERVAL) return;
        lastSweep = now;

        try {
            for (ServerPlayer p : level.m_6907_()) {
                for (Entity e : level.m_6249_((Entity) null,
                        p.m_20191_().m_82400_(SWEEP_RADIUS), PlayerHunt::isSpentHunter)) {
                    retire(level, e);
                }
            }
        } catch (RuntimeException e) {
        }
    }
}
