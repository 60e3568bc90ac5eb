/*
 * Runs raids by field armies against claims owned by player factions, with at most one stored raid
 * per claim. begin opens a raid and engages the army. For each raid, tick advances a capped clock
 * mirrored onto the claim's siege fields, prepares raiders, breaks blocks once raiders stay idle,
 * and rolls paper attrition while the party is not materialised. A raid ends in fail when its
 * claim or army is gone, or in finish after capture removes the claim; defender losses rolled here
 * are queued and later paid by recruits that join.
 */
package com.example.villagerecruits.claim;

import com.example.villagerecruits.assessment.MusterRoll;
import com.example.villagerecruits.data.FieldArmyData;
import com.example.villagerecruits.data.PlayerClaimRaidData;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.intel.IntelData;
import com.example.villagerecruits.intel.IntelRecord;
import com.example.villagerecruits.npcgroups.FieldArmyManager;
import com.example.villagerecruits.world.PlayerSimulationRange;
import com.talhanation.recruits.ClaimEvents;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** Server simulation for raids against claims owned by player factions. */
public final class PlayerClaimRaidManager {

    /**
     * Also sets the 200-tick cap on one update's clock advance and the width of the 100-tick band
     * in which abstract exchanges run.
     */
    public static final int INTERVAL_TICKS = 20;
    /**
     * Idle time, summed from clamped deltas, after which every idle update breaks blocks.
     */
    private static final int BED_ESCALATION_TICKS = 400; // 20 seconds

    private PlayerClaimRaidManager() {
    }

    /**
     * Refuses null input, parties under 15, claims that are not player claims and claims already
     * raided; returns true only when a new raid was stored.
     */
    public static boolean begin(ServerLevel level, FieldArmyData.Army army, RecruitsClaim claim) {
        if (level == null || army == null || claim == null || army.party.size() < 15) return false;
        if (!PlayerClaimRules.isPlayerClaim(level, claim)) return false;
        PlayerClaimRaidData data = PlayerClaimRaidData.get(level);
        for (PlayerClaimRaidData.Raid existing : data.raids)
            if (existing.claimId.equals(claim.getUUID())) return false;

        PlayerClaimRaidData.Raid raid = new PlayerClaimRaidData.Raid(UUID.randomUUID(), claim.getUUID(),
                army.id, army.factionId, claim.getOwnerFactionStringID(), level.m_46467_());
        IntelRecord intel = IntelData.get(army.factionId, VillageFaction.centerKey(PlayerClaimRules.centerBlock(claim)));
        // Defenders not present in person come from the attacker faction's intel: garrison 12 with
        // 3 players gives 9, and no intel gives 0.
        raid.abstractDefenders = intel == null ? 0
                : Math.max(0, intel.garrisonEstimate - intel.playersEstimate);
        data.raids.add(raid);
        // The raid is shown through the claim's Recruits siege state.
        army.state = FieldArmyData.State.ENGAGED;
        // Broadcasts the zero-elapsed clock at once, so the claim shows full health under siege
        // before the first update.
        publishSharedClock(level, claim, raid, true);
        data.m_77762_();
        FieldArmyData.get(level).m_77762_();
        announce(level, claim, army.factionId, "An enemy assault has begun at " + claim.getName()
                + ". The claim will fall on the configured Recruits siege clock unless the raiders are defeated.");
        raid.announced = true;
        return true;
    }

    public static boolean ownsArmy(ServerLevel level, UUID armyId) {
        if (level == null || armyId == null) return false;
        for (PlayerClaimRaidData.Raid raid : PlayerClaimRaidData.get(level).raids)
            if (armyId.equals(raid.armyId)) return true;
        return false;
    }

    public static boolean ownsClaim(ServerLevel level, UUID claimId) {
        if (level == null || claimId == null) return false;
        for (PlayerClaimRaidData.Raid raid : PlayerClaimRaidData.get(level).raids)
            if (claimId.equals(raid.claimId)) return true;
        return false;
    }

    public static void tick(ServerLevel level) {
        PlayerClaimRaidData data = PlayerClaimRaidData.get(level);
        if (data.raids.isEmpty()) return;
        long now = level.m_46467_();
        boolean dirty = false;
        // Iterates a copy because fail and finish remove the raid from data.raids inside the loop.
        for (PlayerClaimRaidData.Raid raid : List.copyOf(data.raids)) {
            RecruitsClaim claim = ClaimEvents.recruitsClaimManager == null ? null
                    : ClaimEvents.recruitsClaimManager.getClaim(raid.claimId);
            FieldArmyData.Army army = FieldArmyManager.byId(FieldArmyData.get(level), raid.armyId);
            // A missing or removed claim, an unknown army or a wiped-out or empty party ends the
            // raid as a failure.
            if (claim == null || claim.isRemoved || army == null || army.party.wipedOut(level)
                    || army.party.isEmpty()) {
                fail(level, data, raid, army, claim);
                dirty = true;
                continue;
            }
            BlockPos center = PlayerClaimRules.centerBlock(claim);
            // Keep the raid party at a claimed point inside players' simulation
            // range when the claim center itself is outside it.
            BlockPos presence = raidPresencePoint(level, claim, center);
            dirty |= FieldArmyManager.maintainRaidParty(level, army, presence);
            // Clamps the advance to 0..200 ticks: a 1000-tick gap counts as 200 and a lastTick
            // ahead of now counts as 0, so a stall or clock jump cannot capture the claim in one
            // update.
            long delta = Math.max(0L, Math.min(INTERVAL_TICKS * 10L, now - raid.lastTick));
            raid.lastTick = now;
            long captureTicks = captureTicks(claim);
            raid.elapsedTicks = Math.min(captureTicks, raid.elapsedTicks + delta);
            // Mirror the raid clock onto the claim's health; broadcast once
            // every 100 ticks.
            publishSharedClock(level, claim, raid, now % 100L < 20L);

            // Prepare each standing raider and note whether any has a live target.
            boolean hasTarget = false;
            for (UUID id : army.party.standing) {
                if (!(level.m_8791_(id) instanceof AbstractRecruitEntity recruit)
                        || !recruit.m_6084_()) continue;
                FieldArmyManager.prepareRaidBody(recruit, army, center);
                hasTarget |= recruit.m_5448_() != null && recruit.m_5448_().m_6084_();
            }
            // Any live target resets the counter; otherwise it grows by the clamped delta, so
            // twenty idle 20-tick updates reach 400.
            raid.idleCombatTicks = hasTarget ? 0 : raid.idleCombatTicks + (int) delta;
            // The counter is not reset after breaking, so escalation repeats on each idle update
            // until some raider has a target.
            if (raid.idleCombatTicks >= BED_ESCALATION_TICKS) {
                breakOneBed(level, claim, army);
                breakPathObstacle(level, claim, army, center);
            }
            // While the party is not materialised, resolve attrition against abstract defenders.
            if (!army.party.isMaterialised() && now % 100L < INTERVAL_TICKS)
                abstractExchange(level, data, raid, claim, army);
            // The announcement goes out while the claim still exists; finish then returns the army
            // at the center.
            if (raid.elapsedTicks >= captureTicks) {
                announce(level, claim, raid.attackerFaction, claim.getName() + " has fallen; its player claim was destroyed.");
                VillageClaimIntegration.removeClaim(level, claim);
                finish(level, data, raid, army, center);
            }
            dirty = true;
        }
        if (dirty) data.m_77762_();
    }

    /**
     * Rolls once for each side. Strengths are floored at 0.1: attacker 2.0 against 4 defenders
     * (1.4) gives total 3.4, a defender-loss chance of 0.22*2/3.4≈0.13 and an attacker-loss chance
     * of 0.18*1.4/3.4≈0.074.
     */
    private static void abstractExchange(ServerLevel level, PlayerClaimRaidData data,
                                         PlayerClaimRaidData.Raid raid, RecruitsClaim claim,
                                         FieldArmyData.Army army) {
        if (raid.abstractDefenders <= 0 || army.party.paper.isEmpty()) return;
        double attackerStrength = Math.max(0.1, army.party.strength(level));
        double defenderStrength = Math.max(0.1, raid.abstractDefenders * 0.35);
        double total = attackerStrength + defenderStrength;
        if (level.f_46441_.m_188500_() < 0.22 * attackerStrength / total) {
            raid.abstractDefenders--;
            // No entity dies here; the loss is queued and taken from a matching recruit when it
            // joins the level.
            queueDefenderLoss(data, claim, raid.defenderFaction);
        }
        // The attacker loss removes the weakest paper recruit by MusterRoll.strengthOf.
        if (!army.party.paper.isEmpty() && level.f_46441_.m_188500_() < 0.18 * defenderStrength / total) {
            AbstractRecruit victim = army.party.paper.stream()
                    .min(Comparator.comparingDouble(MusterRoll::strengthOf)).orElse(null);
            if (victim != null) army.party.paper.remove(victim);
        }
    }

    /**
     * Reuses a loss for the same faction whose chunks include the claim center's chunk, otherwise
     * creates one listing every claimed chunk, then adds one to its count.
     */
    private static void queueDefenderLoss(PlayerClaimRaidData data, RecruitsClaim claim, String faction) {
        PlayerClaimRaidData.PendingLoss loss = data.pendingLosses.stream()
                .filter(p -> p.faction.equals(faction)
                        && p.chunks.contains(claim.getCenter().m_45588_()))
                .findFirst().orElse(null);
        if (loss == null) {
            loss = new PlayerClaimRaidData.PendingLoss(faction);
            for (ChunkPos chunk : claim.getClaimedChunks()) loss.chunks.add(chunk.m_45588_());
            data.pendingLosses.add(loss);
        }
        loss.count++;
    }

    /**
     * Uses the first queued loss matching the recruit's faction and chunk: decrements it, drops it
     * at zero, calls m_146870_ on the recruit and returns true so the join is canceled.
     */
    public static boolean applyPendingDefenderLoss(ServerLevel level, AbstractRecruitEntity recruit) {
        if (level == null || recruit == null) return false;
        String faction = FactionTargeting.factionOf(recruit);
        long chunk = new ChunkPos(recruit.m_20183_()).m_45588_();
        PlayerClaimRaidData data = PlayerClaimRaidData.get(level);
        for (PlayerClaimRaidData.PendingLoss loss : List.copyOf(data.pendingLosses)) {
            if (loss.count <= 0 || !loss.faction.equals(faction) || !loss.chunks.contains(chunk)) continue;
            loss.count--;
            if (loss.count <= 0) data.pendingLosses.remove(loss);
            data.m_77762_();
            recruit.m_146870_();
            return true;
        }
        return false;
    }

    /**
     * Rounds health up to whole 3-point steps: max health 10 gives (12/3)*100 = 400 ticks; max
     * health 0 gives 0, raised to 1.
     */
    private static long captureTicks(RecruitsClaim claim) {
        if (claim == null) return 1L;
        // Three health points are lost every 100 ticks.
        return Math.max(1L, ((claim.getMaxHealth() + 2L) / 3L) * 100L);
    }

    /**
     * With max health 10 and 250 elapsed ticks, 2 completed steps leave health 4; health is
     * floored at 0.
     */
    private static void syncClaimProgress(RecruitsClaim claim, PlayerClaimRaidData.Raid raid) {
        if (claim == null || raid == null) return;
        long damageSteps = raid.elapsedTicks / 100L;
        int health = (int) Math.max(0L, claim.getMaxHealth() - damageSteps * 3L);
        claim.setHealth(health);
        // elapsedTicks drives claim health, so the siege speed stays at zero.
        claim.setSiegeSpeedPercent(0.0F);
    }

    /**
     * Writes the clock, siege flag and single attacking faction onto the claim, and keeps it out
     * of the manager's active sieges while the raid clock drives its health; an unknown attacker
     * faction leaves attackers empty.
     */
    private static void publishSharedClock(ServerLevel level, RecruitsClaim claim,
                                           PlayerClaimRaidData.Raid raid, boolean broadcast) {
        syncClaimProgress(claim, raid);
        claim.isUnderSiege = true;
        RecruitsFaction attacker = FactionEvents.recruitsFactionManager == null ? null
                : FactionEvents.recruitsFactionManager.getFactionByStringID(raid.attackerFaction);
        claim.attackingParties.clear();
        if (attacker != null) claim.attackingParties.add(attacker);
        if (ClaimEvents.recruitsClaimManager != null) {
            ClaimEvents.recruitsClaimManager.removeActiveSiege(claim);
            if (broadcast)
                ClaimEvents.recruitsClaimManager.broadcastClaimUpdateToAll(level, claim);
        }
    }

    /** Re-applies an active raid's clock to the given claim. */
    public static boolean restoreSharedClock(ServerLevel level, RecruitsClaim claim) {
        // Never broadcasts; false means no raid targets the claim.
        if (level == null || claim == null) return false;
        for (PlayerClaimRaidData.Raid raid : PlayerClaimRaidData.get(level).raids) {
            if (!raid.claimId.equals(claim.getUUID())) continue;
            publishSharedClock(level, claim, raid, false);
            return true;
        }
        return false;
    }

    /**
     * At most one block breaks per call: among alive, targetless standing raiders passing the
     * navigation check, the first with a qualifying block breaks it and the method returns.
     */
    private static void breakPathObstacle(ServerLevel level, RecruitsClaim claim,
                                          FieldArmyData.Army army, BlockPos center) {
        for (UUID id : army.party.standing) {
            if (!(level.m_8791_(id) instanceof AbstractRecruitEntity recruit) || !recruit.m_6084_()
                    || recruit.m_5448_() != null || !recruit.m_21573_().m_26571_()) continue;
            double dx = center.m_123341_() - recruit.m_20185_(), dz = center.m_123343_() - recruit.m_20189_();
            // Steps along the dominant axis toward the center: dx = 5, dz = -8 picks NORTH; ties
            // pick the x axis.
            Direction direction = Math.abs(dx) >= Math.abs(dz) ? (dx >= 0 ? Direction.EAST : Direction.WEST)
                    : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
            BlockPos feet = recruit.m_20183_().m_121945_(direction);
            for (BlockPos p : new BlockPos[]{feet.m_7494_(), feet}) {
                // Only positions inside claimed chunks without a block entity qualify, tried in
                // array order.
                if (claim.containsChunk(new ChunkPos(p)) && level.m_7702_(p) == null) {
                    BlockState state = level.m_8055_(p);
                    float hardness = state.m_60800_(level, p);
                    if (state.m_60795_() || state.m_204336_(BlockTags.f_13038_) || state.m_204336_(BlockTags.f_13070_) || hardness < 0 || hardness > 10 || !state.m_60819_().m_76178_()) continue;
                    level.m_46953_(p, true, recruit);
                    return;
                }
            }
        }
    }

    /**
     * Searches with a radius reaching the farthest claimed chunk corner plus 2, at least 16, and
     * destroys the first match inside the claim that passes the chunk check, credited to the first
     * standing raider.
     */
    private static void breakOneBed(ServerLevel level, RecruitsClaim claim, FieldArmyData.Army army) {
        if (army.party.standing.isEmpty()) return;
        BlockPos center = PlayerClaimRules.centerBlock(claim);
        int radius = 16;
        for (ChunkPos chunk : claim.getClaimedChunks()) radius = Math.max(radius,
                (int) Math.ceil(Math.sqrt(center.m_123331_(new BlockPos(
                        Math.abs(chunk.m_45604_() - center.m_123341_()) > Math.abs(chunk.m_45608_() - center.m_123341_()) ? chunk.m_45604_() : chunk.m_45608_(),
                        center.m_123342_(),
                        Math.abs(chunk.m_45605_() - center.m_123343_()) > Math.abs(chunk.m_45609_() - center.m_123343_()) ? chunk.m_45605_() : chunk.m_45609_())))) + 2);
        Optional<BlockPos> bed = level.m_8904_()
                .m_27181_(h -> h.m_203565_(PoiTypes.f_218060_), center, radius, PoiManager.Occupancy.ANY)
                .map(PoiRecord::m_27257_).filter(p -> claim.containsChunk(new ChunkPos(p)))
                .filter(p -> level.m_7232_(p.m_123341_() >> 4, p.m_123343_() >> 4)).findFirst();
        if (bed.isPresent()) {
            Entity breaker = level.m_8791_(army.party.standing.iterator().next());
            level.m_46953_(bed.get(), true, breaker);
        }
    }

    /**
     * Announces only when the claim exists, returns the army to the claim center or else its
     * origin, and restores the claim to full health with no siege or parties before dropping the
     * raid.
     */
    private static void fail(ServerLevel level, PlayerClaimRaidData data,
                             PlayerClaimRaidData.Raid raid, FieldArmyData.Army army, RecruitsClaim claim) {
        if (claim != null)
            announce(level, claim, raid.attackerFaction, "The assault on " + claim.getName() + " has failed.");
        if (army != null) FieldArmyManager.removeRaidArmy(level, army, false,
                claim == null ? army.origin : PlayerClaimRules.centerBlock(claim));
        if (claim != null) {
            // Clear the claim's siege state and restore its health.
            claim.isUnderSiege = false;
            claim.resetHealth();
            claim.setSiegeSpeedPercent(0.0F);
            claim.attackingParties.clear();
            claim.defendingParties.clear();
            if (ClaimEvents.recruitsClaimManager != null) {
                ClaimEvents.recruitsClaimManager.removeActiveSiege(claim);
                ClaimEvents.recruitsClaimManager.broadcastClaimUpdateToAll(level, claim);
            }
        }
        data.raids.remove(raid);
    }

    /**
     * Unlike fail, passes true to removeRaidArmy and leaves claim state alone, since the claim is
     * already removed.
     */
    private static void finish(ServerLevel level, PlayerClaimRaidData data,
                               PlayerClaimRaidData.Raid raid, FieldArmyData.Army army, BlockPos at) {
        FieldArmyManager.removeRaidArmy(level, army, true, at);
        data.raids.remove(raid);
    }

    /**
     * Reaches online players whose team name equals the attacker or owner faction id, plus the
     * claim's owning player by UUID.
     */
    private static void announce(ServerLevel level, RecruitsClaim claim, String attacker, String text) {
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            String team = player.m_5647_() == null ? "" : player.m_5647_().m_5758_();
            boolean claimOwner = claim.getPlayerInfo() != null
                    && player.m_20148_().equals(claim.getPlayerInfo().getUUID());
            if (team.equals(attacker) || team.equals(claim.getOwnerFactionStringID()) || claimOwner)
                player.m_213846_(Component.m_237113_("[Raid] " + text));
        }
    }

    /**
     * Off-range centers are replaced by clamping each player's x and z into each claimed chunk and
     * keeping the in-range point nearest its player; a player at x=40 and a chunk spanning 16..31
     * gives x=31.
     */
    private static BlockPos raidPresencePoint(ServerLevel level, RecruitsClaim claim, BlockPos fallback) {
        if (PlayerSimulationRange.contains(level, fallback)) return fallback;
        BlockPos best = null; double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer player : level.m_6907_()) {
            for (ChunkPos chunk : claim.getClaimedChunks()) {
                int x = Math.max(chunk.m_45604_(), Math.min(chunk.m_45608_(), player.m_146903_()));
                int z = Math.max(chunk.m_45605_(), Math.min(chunk.m_45609_(), player.m_146907_()));
                BlockPos flat = new BlockPos(x, player.m_146904_(), z);
                if (!PlayerSimulationRange.contains(level, flat)) continue;
                double distance = flat.m_123331_(player.m_20183_());
                if (distance < bestDistance) { bestDistance = distance; best = flat; }
            }
        }
        // The chosen column is raised to the MOTION_BLOCKING_NO_LEAVES height when the level check
        // passes; otherwise the center is used.
        if (best != null && level.m_143340_(best))
            return new BlockPos(best.m_123341_(), level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, best.m_123341_(), best.m_123343_()), best.m_123343_());
        return fallback;
    }
}
