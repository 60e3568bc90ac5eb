package com.example.villagerecruits.convoy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.ConvoySaveData;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.events.AttackGoalEvents;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.party.AbstractSkirmish;
import com.example.villagerecruits.party.MarchingParty;
import com.example.villagerecruits.party.PartyMuster;
import com.example.villagerecruits.sky.service.ServiceRouting;
import com.example.villagerecruits.util.SpawnFailureLog;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Two flavours of raid on a convoy; if the raiders win, the cargo is lost.
 *
 * <ul>
 *   <li><b>AT_WAR ambush:</b> the nearest faction at war with the convoy's owner, within
 *       raid range, may send raiders.</li>
 *   <li><b>Bandits:</b> otherwise, a random roll may send unaligned bandits.</li>
 * </ul>
 *
 * <p>Raids near a player spawn real raiders; raids out of sight are resolved as a skirmish.</p>
 */
public final class ConvoyRaids {
    /** Marks an entity as a convoy raider. */
    public static final String TAG_RAIDER = "VR_ConvoyRaider";
    public static final String TAG_RAID_TARGET = "VR_ConvoyRaidTarget";
    public static final String TAG_RAID_OWNER = "VR_ConvoyRaidOwner"; // empty = bandit
    /** Game time the raider was spawned. */
    public static final String TAG_RAID_BORN = "VR_ConvoyRaidBorn";

    private ConvoyRaids() {}

    public static void maybeAmbush(ServerLevel level, Convoy convoy, long now, boolean visible) {
        if (!VRConfig.COMMON.CONVOY_RAIDS_ENABLED.get()) return;
        // Air convoys are skipped when configured safe, unless parked at a station
        // while service raids are enabled.
        boolean parked = ServiceRouting.dwelling(convoy) && VRConfig.COMMON.SKY_SERVICE_RAIDS.get();
        if (convoy != null && convoy.air
                && VRConfig.COMMON.SKY_AIR_CONVOYS_SAFE.get() && !parked) return;
        long every = VRConfig.COMMON.CONVOY_RAID_INTERVAL_TICKS.get();
        if (now - convoy.lastRaidCheck < every) return;
        convoy.lastRaidCheck = now;

        double p = convoy.progress();
        // Mid-journey only; a parked convoy may be ambushed on station too.
        if (!parked && (p < 0.15 || p > 0.9)) return;
        // A parked convoy out of sight is not raided.
        if (parked && !visible) return;

        // Don't stack a second raid onto one already in the fight.
        if (visible && partyAlive(level, convoy)) return;

        // AT_WAR ambush first
        VillageFaction enemy = nearestEnemy(level, convoy);
        if (enemy != null && level.f_46441_.m_188500_() < VRConfig.COMMON.CONVOY_RAID_CHANCE.get()) {
            if (visible) spawnRaid(level, convoy, enemy);    // raiders spawn in the world
            else fightItOut(level, convoy, enemy);           // resolved without spawning
            return;
        }
        // Otherwise maybe bandits
        if (level.f_46441_.m_188500_() < VRConfig.COMMON.CONVOY_BANDIT_CHANCE.get()) {
            if (visible) spawnRaid(level, convoy, null);
            else fightItOut(level, convoy, null);
        }
    }

    // ===================================================================================
    //  Out-of-sight resolution: both sides fight as paper parties, and only the outcome
    //  (losses, disbanded raiders, a lost convoy) is applied.
    // ===================================================================================

    /** A paper bandit with a fixed kit. */
    private static AbstractRecruit bandit() {
        List<ItemStack> kit = List.of(new ItemStack(Items.f_42407_), new ItemStack(Items.f_42408_),
                new ItemStack(Items.f_42462_), new ItemStack(Items.f_42463_),
                new ItemStack(Items.f_42420_));
        return new AbstractRecruit(AbstractRecruit.BASIC_RECRUIT, null, kit, false);
    }

    private static BlockPos nearestCenterOf(VillageFaction f, BlockPos near) {
        BlockPos best = null; double bestDist = Double.MAX_VALUE;
        for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(f)) {
            if (center == null) continue;
            double d = center.m_123331_(near);
            if (d < bestDist) { bestDist = d; best = center; }
        }
        return best;
    }

    /** The raiding party on paper: bandits made up on the spot, or faction raiders raised
     *  from the garrison of their nearest center. */
    private static MarchingParty musterRaiders(ServerLevel level, Convoy convoy, VillageFaction raiders) {
        MarchingParty party = MarchingParty.empty();
        int n = VRConfig.COMMON.CONVOY_RAID_PARTY_SIZE.get();
        if (n <= 0) return party;

        if (raiders == null) {                       // bandits have no home to muster from
            for (int i = 0; i < n; i++) party.enlist(List.of(bandit()));
            return party;
        }
        BlockPos home = nearestCenterOf(raiders, convoy.pos);
        if (home == null) return party;
        party.enlist(PartyMuster.raise(level, raiders, home, n,
                VRConfig.COMMON.CONVOY_ESCORT_GARRISON_KEEP.get(), false));
        return party;
    }

    /** Fight an ambush to its end without spawning anything. */
    private static void fightItOut(ServerLevel level, Convoy convoy, VillageFaction raiders) {
        MarchingParty attackers = musterRaiders(level, convoy, raiders);
        if (attackers.isEmpty()) return;

        AbstractSkirmish.Result result = AbstractSkirmish.resolve(level, attackers, convoy.escort);
        if (raiders != null && !attackers.paper.isEmpty()) {
            BlockPos home = nearestCenterOf(raiders, convoy.pos);
            if (home != null) PartyMuster.disband(level, raiders, home, attackers.paper);
        }

        String who = raiders != null ? raiders.id : "bandits";
        if (!result.attackerWon()) {
            ConvoyDiagnostics.note("ambush on " + convoy.id.toString().substring(0, 8) + " by " + who
                    + " BEATEN OFF (escort lost " + result.defenderLosses() + ", raiders lost "
                    + result.attackerLosses() + ")");
            ConvoySaveData.get(level).m_77762_();     // escort losses need saving
            return;
        }

        ConvoyDiagnostics.note("ambush on " + convoy.id.toString().substring(0, 8) + " by " + who
                + " SUCCEEDED (escort lost " + result.defenderLosses() + ", raiders lost "
                + result.attackerLosses() + ")");
        ConvoyManager.lose(level, convoy, raiders, raiders != null ? "raided" : "bandits took it");
    }

    private static VillageFaction nearestEnemy(ServerLevel level, Convoy convoy) {
        double range = VRConfig.COMMON.CONVOY_RAID_RANGE.get();
        double rangeSq = range * range;
        VillageFaction best = null;
        double bestDist = Double.MAX_VALUE;
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f == null || f.id == null || f.id.equals(convoy.ownerFactionId)) continue;
            // Only factions at war with the convoy's owner.
            if (!FactionTargeting.atWar(f.id, convoy.ownerFactionId)) continue;
            for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(f)) {
                if (center == null) continue;
                double d = center.m_123331_(convoy.pos);
                if (d <= rangeSq && d < bestDist) { bestDist = d; best = f; }
            }
        }
        return best;
    }

    /**
     * Rolls a raid on a convoy parked at a station: a faction at war first, then bandits.
     */
    public static void raidStation(ServerLevel level, Convoy convoy) {
        if (level == null || convoy == null) return;
        if (!VRConfig.COMMON.CONVOY_RAIDS_ENABLED.get()) return;
        if (!VRConfig.COMMON.SKY_SERVICE_RAIDS.get()) return;
        if (partyAlive(level, convoy)) return;

        VillageFaction enemy = nearestEnemy(level, convoy);
        if (enemy != null && level.f_46441_.m_188500_() < VRConfig.COMMON.SKY_SERVICE_RAID_CHANCE.get()) {
            spawnRaid(level, convoy, enemy);
            convoy.lastRaidCheck = level.m_46467_();
            return;
        }
        if (level.f_46441_.m_188500_() < VRConfig.COMMON.SKY_SERVICE_BANDIT_CHANCE.get()) {
            spawnRaid(level, convoy, null);
            convoy.lastRaidCheck = level.m_46467_();
        }
    }

    private static void spawnRaid(ServerLevel level, Convoy convoy, VillageFaction raiderFaction) {
        int n = VRConfig.COMMON.CONVOY_RAID_PARTY_SIZE.get();
        double dist = VRConfig.COMMON.CONVOY_RAID_SPAWN_DISTANCE.get();
        BlockPos anchor = anchorOf(convoy);                   // pad if parked, else moving pos
        boolean parked = convoy.servicePad != null;
        // Where they come from: parked convoys get raiders at the pad itself.
        BlockPos staging = parked ? anchor : ambushSpot(level, convoy, dist);
        // Raiders from the enemy village's garrison when configured; otherwise freshly
        // spawned ones.
        int spawned = (raiderFaction != null
                && VRConfig.COMMON.CONVOY_RAIDERS_FROM_VILLAGE.get())
                ? spawnRealRaiders(level, convoy, raiderFaction, staging, anchor, n, parked)
                : spawnAnonymousRaiders(level, convoy, raiderFaction, staging, anchor, n, parked);
        if (spawned == 0) return;   // nothing deployed, nothing to announce

        String who = raiderFaction != null ? raiderFaction.id : "Bandits";
        announce(level, convoy, "§c" + who + " are attacking a convoy!");
        ConvoyDiagnostics.note("AMBUSH on " + convoy.id.toString().substring(0, 8) + " by " + who
                + " x" + spawned + " at " + staging.m_123344_()
                + (parked ? " (parked at a station)" : ""));
    }

    /**
     * A spot {@code dist} out along the route towards the destination, fanned sideways,
     * snapped to standable ground.
     */
    private static BlockPos ambushSpot(ServerLevel level, Convoy convoy, double dist) {
        BlockPos here = anchorOf(convoy);
        BlockPos to = convoy.destination;
        double ahead = to == null ? 0 : Math.sqrt(to.m_123331_(here));
        if (ahead < 1) {                               // no bearing yet: plain ring around it
            double a = level.f_46441_.m_188500_() * Math.PI * 2;
            return VRSpawn.deploySpotAround(level, here, dist, a);
        }
        double ux = (to.m_123341_() - here.m_123341_()) / ahead;
        double uz = (to.m_123343_() - here.m_123343_()) / ahead;
        // Sideways offset within a third of the distance either way.
        double lateral = (level.f_46441_.m_188500_() - 0.5) * dist * 0.66;
        int x = (int) Math.round(here.m_123341_() + ux * dist - uz * lateral);
        int z = (int) Math.round(here.m_123343_() + uz * dist + ux * lateral);
        // Ground near the anchor's height.
        BlockPos ground = VRSpawn.groundSpotNearHeight(level, x, here.m_123342_(), z);
        if (ground != null) return ground;
        // No ground there: fall back to any standable spot nearby.
        return VRSpawn.deploySpotAround(level, new BlockPos(x, here.m_123342_(), z), 0, 0);
    }

    /**
     * A real raiding party: raised from the faction's nearest center and placed at the
     * staging spot. Men that can't be placed are disbanded back home.
     */
    private static int spawnRealRaiders(ServerLevel level, Convoy convoy, VillageFaction raiderFaction,
                                        BlockPos staging, BlockPos anchor, int n, boolean parked) {
        BlockPos home = nearestCenterOf(raiderFaction, anchor);
        if (home == null) return spawnAnonymousRaiders(level, convoy, raiderFaction, staging, anchor, n, parked);
        List<AbstractRecruit> men = PartyMuster.raise(level, raiderFaction, home, n,
                VRConfig.COMMON.CONVOY_ESCORT_GARRISON_KEEP.get(), false);
        if (men.isEmpty()) return 0;
        int spawned = 0;
        List<AbstractRecruit> unplaced = new ArrayList<>();
        for (AbstractRecruit man : men) {
            AbstractRecruitEntity body = man.materializeAndGet(level, staging,
                    r -> stampRaider(level, convoy, raiderFaction, r, anchor));
            if (body == null) { unplaced.add(man); continue; }   // not placed: sent home below
            // Dress only those without a weapon in hand.
            if (body.m_21205_().m_41619_()) ConvoyOutfit.dress(raiderFaction, body);
            AttackGoalEvents.ensureRaiderGoals(body);
            spawned++;
        }
        if (!unplaced.isEmpty()) PartyMuster.disband(level, raiderFaction, home, unplaced);
        return spawned;
    }

    private static int spawnAnonymousRaiders(ServerLevel level, Convoy convoy, VillageFaction raiderFaction,
                                             BlockPos staging, BlockPos anchor, int n, boolean parked) {
        int spawned = 0;
        for (int i = 0; i < n; i++) {
            double a = level.f_46441_.m_188500_() * Math.PI * 2;
            // Spread each raider around the staging spot.
            BlockPos at = VRSpawn.deploySpotAround(level, staging, 3, a);
            if (spawnRaider(level, convoy, raiderFaction, at, anchor, parked) != null) spawned++;
        }
        return spawned;
    }

    /** Spawns one recruit or bowman as a faction raider or a bandit. */
    private static Entity spawnRaider(ServerLevel level, Convoy convoy, VillageFaction raiderFaction,
                                      BlockPos at, BlockPos anchor, boolean parked) {
        try {
            // Parked convoys draw mostly bowmen, moving ones mostly melee.
            boolean ranged = parked
                    ? level.f_46441_.m_188503_(3) != 0
                    : level.f_46441_.m_188503_(3) == 0;
            EntityType<?> type = ranged ? ModEntityTypes.BOWMAN.get() : ModEntityTypes.RECRUIT.get();
            Object created = type.m_20615_(level);
            if (!(created instanceof AbstractRecruitEntity r)) return null;
            r.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);

            ForgeEventFactory.onFinalizeSpawn(r, level, level.m_6436_(at), MobSpawnType.EVENT, null, null);

            stampRaider(level, convoy, raiderFaction, r, anchor);
            ConvoyOutfit.dress(raiderFaction, r);
            ConvoyOutfit.maybeFirearm(r, VRConfig.COMMON.CONVOY_RAIDER_FIREARM_CHANCE.get());
            level.m_7967_(r);
            // Give them goals to attack the convoy.
            AttackGoalEvents.ensureRaiderGoals(r);
            return r;
        } catch (Throwable t) {
            // Logged once per site so failing raiders don't flood the log.
            SpawnFailureLog.once("convoy raider", at, t);
            return null;
        }
    }

    /**
     * Tags a raider with its convoy, owner faction, spawn time and attack center, and
     * hands it to the fake owner.
     */
    private static void stampRaider(ServerLevel level, Convoy convoy, VillageFaction raiderFaction,
                                    AbstractRecruitEntity r, BlockPos anchor) {
        r.getPersistentData().m_128379_(TAG_RAIDER, true);
        r.getPersistentData().m_128359_(TAG_RAID_TARGET, convoy.id.toString());
        r.getPersistentData().m_128359_(TAG_RAID_OWNER, raiderFaction != null ? raiderFaction.id : "");
        r.getPersistentData().m_128356_(TAG_RAID_BORN, level.m_46467_());
        r.getPersistentData().m_128405_("VR_AttackCX", anchor.m_123341_());
        r.getPersistentData().m_128405_("VR_AttackCY", anchor.m_123342_());
        r.getPersistentData().m_128405_("VR_AttackCZ", anchor.m_123343_());
        r.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
        r.setIsOwned(false);
        r.m_21530_();
        if (raiderFaction != null) {
            r.getPersistentData().m_128359_("VillageFactionID", raiderFaction.id);
            PlayerTeam team = level.m_6188_().m_83489_(raiderFaction.id);
            if (team != null) level.m_6188_().m_6546_(r.m_6302_(), team);
            r.m_6593_(Component.m_237113_("Raider"));
        } else {
            // Unfactioned bandit: no team.
            r.m_6593_(Component.m_237113_("Bandit"));
        }
    }

    /** Tells players in this level within the announce radius of the convoy. Best-effort. */
    private static void announce(ServerLevel level, Convoy convoy, String text) {
        try {
            double radius = VRConfig.COMMON.CONVOY_ANNOUNCE_RADIUS.get();
            double radiusSq = radius * radius;
            Component msg = Component.m_237113_("[Convoy] ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_(text));
            for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
                if (p.m_9236_() != level) continue;
                if (p.m_20183_().m_123331_(anchorOf(convoy)) <= radiusSq) p.m_213846_(msg);
            }
        } catch (Throwable ignored) {}
    }

    /** The point a raid centres on: the service pad while parked, otherwise the convoy's
     *  position. */
    private static BlockPos anchorOf(Convoy convoy) {
        return convoy.servicePad != null ? convoy.servicePad : convoy.pos;
    }

    /** A raider with no owning faction. */
    public static boolean isBandit(LivingEntity e) {
        return isRaider(e) && e.getPersistentData().m_128461_(TAG_RAID_OWNER).isEmpty();
    }

    private static boolean partyAlive(ServerLevel level, Convoy convoy) {
        try {
            String id = convoy.id.toString();
            return !level.m_6249_((Entity) null, new AABB(anchorOf(convoy)).m_82400_(96), x ->
                    isRaider(x) && id.equals(x.getPersistentData().m_128461_(TAG_RAID_TARGET))).isEmpty();
        } catch (Throwable t) { return false; }
    }

    // ===================================================================================
    //  Despawn management. A raider is retired when its convoy is gone or its lifetime
    //  has run out; faction raiders still alive are disbanded back to their village.
    // ===================================================================================

    /** Sweep interval in server ticks. */
    private static final long SWEEP_INTERVAL = 100;
    /** Radius around each player searched for spent raiders. */
    private static final double SWEEP_RADIUS = 128;
    /** Radius around a convoy searched when culling its raiders. */
    private static final double CULL_RADIUS = 96;
    private static long lastSweep = 0;

    /** Resets the sweep clock. */
    static void resetSweep() {
        lastSweep = 0;
    }

    /** Retires spent raiders near players, at most once per sweep interval. */
    public static void sweepExpired(ServerLevel level, long now, long lifetime) {
        if (now - lastSweep < SWEEP_INTERVAL) return;
        lastSweep = now;
        try {
            for (ServerPlayer p : level.m_6907_()) {
                for (Entity e : level.m_6249_((Entity) null, p.m_20191_().m_82400_(SWEEP_RADIUS), x ->
                        isRaider(x) && isSpent(x, now, lifetime))) retire(level, e);
            }
        } catch (Throwable ignored) { }
    }

    /** Whether the entity carries the raider tag. */
    public static boolean isRaider(Entity e) {
        return e != null && e.getPersistentData().m_128471_(TAG_RAIDER);
    }

    /** {@link #isRaider} and not yet spent; a spent raider is retired here. */
    public static boolean isOnLiveRaid(ServerLevel level, Entity e) {
        if (!isRaider(e)) return false;
        long lifetime;
        try { lifetime = VRConfig.COMMON.CONVOY_RAIDER_LIFETIME_TICKS.get(); }
        catch (Throwable t) { return true; }
        com.example.villagerecruits.convoy.ConvoyData.ensureLoaded(level);
        if (!isSpent(e, level.m_46467_(), lifetime)) return true;
        retire(level, e);
        return false;
    }

    /** A raider is spent when its convoy no longer exists, or when {@code lifetime}
     *  game ticks have passed since spawn. */
    public static boolean isSpent(Entity e, long now, long lifetime) {
        if (!isRaider(e)) return false;
        // A missing convoy or a malformed id both count as spent.
        String id = e.getPersistentData().m_128461_(TAG_RAID_TARGET);
        try {
            if (ConvoyData.byId(UUID.fromString(id)) == null) return true;
        } catch (IllegalArgumentException bad) { return true; }
        long born = e.getPersistentData().m_128454_(TAG_RAID_BORN);
        return lifetime > 0 && now - born >= lifetime;
    }

    /**
     * Retires all raiders targeting this convoy around its raid anchor. Best-effort.
     */
    public static void cullFor(ServerLevel level, Convoy convoy) {
        if (level == null || convoy == null) return;
        try {
            AABB box = new AABB(anchorOf(convoy)).m_82400_(CULL_RADIUS);
            String id = convoy.id.toString();
            for (Entity e : level.m_6249_((Entity) null, box, x ->
                    isRaider(x) && id.equals(x.getPersistentData().m_128461_(TAG_RAID_TARGET)))) retire(level, e);
        } catch (Throwable ignored) { }
    }

    private static void retire(ServerLevel level, Entity e) {
        // Living faction raiders go back to their village; bandits just vanish.
        try {
            String ownerId = e.getPersistentData().m_128461_(TAG_RAID_OWNER);
            if (!ownerId.isEmpty() && e instanceof AbstractRecruitEntity r && !r.m_21224_()) {
                VillageFaction owner = VillageFactionManager.getFaction(ownerId);
                BlockPos home = owner == null ? null : nearestCenterOf(owner, e.m_20183_());
                if (owner != null && home != null) {
                    PartyMuster.disband(level, owner, home, List.of(AbstractRecruit.capture(r)));
                }
            }
        } catch (RuntimeException ignored) { }
        e.m_146870_();
    }
}
