package com.example.villagerecruits.contracts;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageUnderAttack;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.VillagerNobleEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/**
 * Bounties against players.
 *
 * A bounty is a HUNT contract posted on an AI village's board when a player's
 * reputation with its faction falls to the threshold, and withdrawn when the
 * reputation rises back above it. Recruits of a faction that spot a barred
 * player can also send a hunting party after them via {@link PlayerHunt}.
 */
public final class BountyManager {

    private BountyManager() {
    }

    /** ~5 s at 20 tps. */
    public static final int INTERVAL_TICKS = 100;

    /** Persistent-data tag for recruits sent to hunt a player. */
    public static final String TAG_HUNTER = "VR_Hunter";

    /** When each faction's hunting party for a player next becomes allowed to leave. */
    private static final Map<String, Long> NEXT_PARTY = new HashMap<>();

    // ======================================================== GENERATION =

    /**
     * Decide whether a reputation change from {@code before} to
     * {@code reputation} warrants posting or withdrawing a bounty.
     */
    public static void onReputationChanged(ServerLevel level, UUID playerId, String factionId,
                                           int before, int reputation) {
        if (!VRConfig.COMMON.BOUNTY_ENABLED.get()) {
            return;
        }
        if (!VillageFactionManager.isAiVillageFaction(factionId)) {
            return;
        }
        int threshold = VRConfig.COMMON.BOUNTY_BELOW.get();
        if (reputation > threshold) {
            // Only a crossing back above the threshold withdraws.
            if (before <= threshold) {
                withdraw(level, factionId, playerId);
            }
            return;
        }
        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        if (faction == null) {
            return;
        }
        BlockPos center = VillageFactionManager.getAllCentersOfFaction(faction).stream()
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        if (center == null) {
            return;
        }
        long centerKey = VillageFaction.centerKey(center);
        if (ContractData.hasBountyOn(centerKey, playerId)) {
            return;
        }
        Contract bounty = ContractGenerator.buildBounty(level, faction, centerKey, playerId);
        if (bounty == null) {
            return;
        }
        ContractData.board(centerKey).add(bounty);
        ContractData.markDirty(level);
    }

    /**
     * Withdraw the faction's bounties on a player: removes HUNT contracts on the
     * player from every board of the faction's centres and from every accepted
     * contract list, telling each affected hunter.
     *
     * @return how many contracts were removed
     */
    public static int withdraw(ServerLevel level, String factionId, UUID playerId) {
        if (level == null || factionId == null || playerId == null) {
            return 0;
        }
        ContractData.ensureLoaded(level);
        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        if (faction == null) {
            return 0;
        }
        Set<Long> centres = new HashSet<>();
        for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (c != null) {
                centres.add(VillageFaction.centerKey(c));
            }
        }
        if (centres.isEmpty()) {
            return 0;
        }
        int removed = 0;
        for (Long key : centres) {
            List<Contract> board = ContractData.board(key);
            int before = board.size();
            board.removeIf(contract -> contract != null && contract.type == ContractType.HUNT
                    && playerId.equals(contract.targetPlayer));
            removed += before - board.size();
        }
        // Accepted contracts are held in ACTIVE, not on the board.
        for (Map.Entry<UUID, List<Contract>> e : ContractData.ACTIVE.entrySet()) {
            List<Contract> mine = e.getValue();
            if (mine == null || mine.isEmpty()) {
                continue;
            }
            int before = mine.size();
            mine.removeIf(contract -> contract != null && contract.type == ContractType.HUNT
                    && centres.contains(contract.centerKey)
                    && playerId.equals(contract.targetPlayer));
            int gone = before - mine.size();
            if (gone <= 0) {
                continue;
            }
            removed += gone;
            ServerPlayer hunter = level.m_7654_().m_6846_().m_11259_(e.getKey());
            if (hunter != null) {
                hunter.m_213846_(Component.m_237113_(factionId
                        + " has withdrawn its bounty. The contract is cancelled.")
                        .m_130940_(ChatFormatting.YELLOW));
            }
        }
        if (removed > 0) {
            ContractData.markDirty(level);
            // Forget the party cooldown for this player.
            NEXT_PARTY.remove(factionId + "|" + playerId);
        }
        return removed;
    }

    // ===================================================== HUNTING PARTY =

    /**
     * Runs the hunts already underway, then sends a hunting party after each
     * wanted player that a village recruit can see.
     */
    public static void tick(ServerLevel level) {
        // Runs even when bounties are turned off.
        PlayerHunt.sweep(level, level.m_46467_());
        if (!VRConfig.COMMON.BOUNTY_ENABLED.get()) {
            return;
        }
        if (!VRConfig.COMMON.BOUNTY_HUNTING_PARTY.get()) {
            return;
        }
        // Hunts already underway are run before looking for new ones.
        PlayerHunt.tick(level);
        long now = level.m_46467_();
        double attackRange = VRConfig.COMMON.ATTACK_RADIUS.get();
        double attackRangeSq = attackRange * attackRange;
        // Radius around the player in which recruits can spot them.
        double spot = VRConfig.COMMON.BOUNTY_SPOT_RADIUS.get();

        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.m_9236_() != level || player.m_7500_() || player.m_5833_()) {
                continue;
            }
            if (!isWantedAnywhere(player)) {
                continue;
            }
            PlayerHunt.keepHunting(level, player);
            AABB box = player.m_20191_().m_82400_(spot);
            List<AbstractRecruitEntity> recruits = level.m_6443_(
                    AbstractRecruitEntity.class,
                    box,
                    e -> e.m_6084_() && !e.m_213877_());
            for (AbstractRecruitEntity r : recruits) {
                if (!isSpotter(r)) {
                    continue;
                }
                String factionId = FactionTargeting.factionOf(r);
                if (factionId == null || !VillageFactionManager.isAiVillageFaction(factionId)) {
                    continue;
                }
                if (!FactionReputation.isBarred(player.m_20148_(), factionId)) {
                    continue;
                }
                if (!r.m_142582_(player)) {
                    continue;
                }
                String key = factionId + "|" + player.m_20148_();
                Long next = NEXT_PARTY.get(key);
                if (next != null && now < next) {
                    continue;
                }
                VillageFaction faction = VillageFactionManager.getFaction(factionId);
                if (faction == null) {
                    continue;
                }
                BlockPos answering = nearestCenterWithin(faction, player.m_20183_(), attackRangeSq);
                if (answering == null) {
                    continue;
                }
                // A village busy defending itself sends no party.
                if (isDefendingItself(level, factionId, answering, player)) {
                    continue;
                }
                if (sendParty(level, faction, player, answering)) {
                    NEXT_PARTY.put(key, now + VRConfig.COMMON.BOUNTY_PARTY_COOLDOWN_TICKS.get());
                }
            }
        }
    }

    /** Is this player barred by ANY faction? (Used to gate the scan at all.) */
    private static boolean isWantedAnywhere(ServerPlayer player) {
        for (var e : FactionReputation.allFor(player.m_20148_()).entrySet()) {
            if (FactionReputation.isBarred(player.m_20148_(), e.getKey())) {
                return true;
            }
        }
        return false;
    }

    /** Can this recruit spot a wanted player? Workers, nobles and scouts cannot. */
    private static boolean isSpotter(AbstractRecruitEntity r) {
        if (r instanceof AbstractWorkerEntity) {
            return false;
        }
        if ((Object) r instanceof VillagerNobleEntity) {
            return false;
        }
        if (r.getPersistentData().m_128471_("VR_Scout")) {
            return false;
        }
        return true;
    }

    /**
     * Is this village under attack, or is the player within its garrison
     * defence radius?
     */
    private static boolean isDefendingItself(ServerLevel level, String factionId,
                                              BlockPos centre, ServerPlayer player) {
        try {
            if (VillageUnderAttack.isUnderAttack(level, factionId, centre)) {
                return true;
            }
        } catch (RuntimeException ignored) {
            // Fall back to the distance check below.
        }
        double home = VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get();
        return centre.m_123331_(player.m_20183_()) <= home * home;
    }

    /** The first centre of the faction within range, or null. */
    private static BlockPos nearestCenterWithin(VillageFaction faction, BlockPos pos, double rangeSq) {
        for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (c != null && c.m_123331_(pos) <= rangeSq) {
                return c;
            }
        }
        return null;
    }

    private static boolean sendParty(ServerLevel level, VillageFaction faction,
                                      ServerPlayer target, BlockPos answering) {
        return PlayerHunt.onSpotted(level, faction, target, answering);
    }

    /** Clears all party cooldowns and hunt state. */
    public static void reset() {
        NEXT_PARTY.clear();
        PlayerHunt.reset();
        PlayerHunt.resetSweep();
    }
}
