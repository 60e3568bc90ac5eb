package com.example.villagerecruits.battles;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.FactionReputation;
import com.example.villagerecruits.contracts.RepReason;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.entities.ai.PlayerHostilityTracker;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A player who strikes into a running fight (a battle or a siege) takes a side.
 *
 * <p>Striking a soldier commits him to the other side at once; striking
 * civilians commits him only after enough strikes. A player whose own faction
 * takes part always stands with it. While committed, hits between him (or his
 * recruits) and the side he fights for are cancelled, and the faction he fights
 * against treats him as hostile.</p>
 *
 * <p>The commitment ends when the fight is settled, when it times out, or when
 * the player leaves the fight. Players who fought for the winner of a fight
 * that was not their own faction's, and are still near it, gain reputation.</p>
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class SideCommitment {

    private SideCommitment() {}

    private static final class Commitment {
        final String fightKey;
        /** The faction he fights for. */
        final String side;
        /** The faction he fights against — whose people now seek him out. */
        final String against;
        final boolean ownFaction;
        long lastActive;
        final BlockPos where;
        final String dimension;
        /** When he first went beyond the leave distance from the fight.
         *  0 while he stays in it. */
        long farSince;

        Commitment(String fightKey, String side, String against, boolean ownFaction,
                   long now, BlockPos where, String dimension) {
            this.fightKey = fightKey;
            this.side = side;
            this.against = against;
            this.ownFaction = ownFaction;
            this.lastActive = now;
            this.where = where;
            this.dimension = dimension;
        }
    }

    private static final Map<UUID, Commitment> COMMITTED = new HashMap<>();

    /** Civilian strikes, counted per player, per fight, per victim camp. */
    private static final Map<String, Integer> STRIKES = new HashMap<>();

    // ===== queries =====

    /** The faction this player has taken a side in for the given fight, if any. */
    public static String committedTo(UUID playerId, String fightKey) {
        if (playerId == null || fightKey == null) return null;
        Commitment c = COMMITTED.get(playerId);
        return c != null && fightKey.equals(c.fightKey) ? c.side : null;
    }

    /** Whether the faction is the side the player fights for, or allied with it. */
    public static boolean isFriendlyTo(UUID playerId, String factionId) {
        if (playerId == null || factionId == null) return false;
        Commitment c = COMMITTED.get(playerId);
        return c != null && FactionTargeting.allied(c.side, factionId);
    }

    /** Whether the faction is the one the player fights against, or allied with it. */
    public static boolean isFightingAgainst(UUID playerId, String factionId) {
        if (playerId == null || factionId == null) return false;
        Commitment c = COMMITTED.get(playerId);
        return c != null && FactionTargeting.allied(c.against, factionId);
    }

    // ===== liable actor: the blade =====

    /**
     * Judges every attack that involves a player or a player's recruit.
     *
     * <p>Outgoing hits may commit the attacker to a side, and are cancelled if
     * they would land on the side he already fights for. Incoming hits on a
     * committed player or his recruits are cancelled if they come from his own
     * side.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        if (!VRConfig.COMMON.SIDE_COMMITMENT.get()) return;
        LivingEntity victim = event.getEntity();
        if (victim == null || victim.level().isClientSide()) return;
        if (!(victim.level() instanceof ServerLevel level)) return;

        Entity src = event.getSource().getEntity();
        UUID attacker = instigatorOf(src);
        if (attacker != null && handleOutgoing(level, event, attacker, victim)) return;

        UUID defender = instigatorOf(victim);
        if (defender != null) handleIncoming(event, defender, src);
    }

    private static UUID instigatorOf(Entity e) {
        // Creative and spectator players never take a side.
        if (e instanceof Player p) return p.isCreative() || p.isSpectator() ? null : p.getUUID();
        if (e instanceof LivingEntity le) return FactionTargeting.realOwnerOf(le);
        return null;
    }

    /** @return true if the hit was handled here and needs no incoming check. */
    private static boolean handleOutgoing(ServerLevel level, LivingAttackEvent event,
                                          UUID attacker, LivingEntity victim) {
        long now = level.getGameTime();
        String victimFaction = FactionTargeting.factionOf(victim);

        Commitment c = COMMITTED.get(attacker);
        if (c != null) {
            // Still fighting: keep the commitment alive, and never let him
            // hurt the side he fights for.
            c.lastActive = now;
            if (victimFaction != null && FactionTargeting.allied(c.side, victimFaction)) {
                event.setCanceled(true);
            }
            return true;
        }

        // Not committed yet: only hits on a side of a running fight count.
        if (victimFaction == null || victimFaction.isEmpty()) return false;
        Scene scene = sceneOf(level, victim);
        if (scene == null) return false;
        String other = scene.opposite(victimFaction);
        if (other == null || other.isEmpty()) return false;

        // If his own faction takes part, he stands with it, whatever he struck.
        String own = ownFactionOf(level, attacker);
        boolean ownStanding = own != null && scene.involves(own);
        if (ownStanding) {
            commit(level, attacker, scene, own, scene.opposite(own), true, now, false);
            return true;
        }

        // Striking a soldier takes the other side at once.
        if (isSoldier(victim)) {
            commit(level, attacker, scene, other, victimFaction, false, now, true);
            return true;
        }

        // Striking civilians takes the other side only after enough strikes.
        if (isCivilian(victim)) {
            int need = VRConfig.COMMON.SIDE_COMMITMENT_CIVILIAN_STRIKES.get();
            String k = attacker + "|" + scene.fightKey + "|" + victimFaction;
            int hits = STRIKES.merge(k, 1, Integer::sum);
            if (hits >= need) {
                STRIKES.remove(k);
                commit(level, attacker, scene, other, victimFaction, false, now, true);
            }
            return true;
        }
        return false;
    }

    /** Cancels hits on a committed player or his recruits that come from his own side. */
    private static void handleIncoming(LivingAttackEvent event, UUID defender, Entity src) {
        Commitment c = COMMITTED.get(defender);
        if (c == null) return;
        LivingEntity srcLiving = src instanceof LivingEntity le ? le : null;
        if (srcLiving == null) return;
        String srcFaction = FactionTargeting.factionOf(srcLiving);
        if (srcFaction != null && FactionTargeting.allied(c.side, srcFaction)) {
            event.setCanceled(true);
        }
    }

    /** A running fight: its key, its two sides and where it takes place. */
    private record Scene(String fightKey, String sideA, String sideB, BlockPos where) {
        boolean involves(String f) {
            return f != null && (f.equals(sideA) || f.equals(sideB));
        }
        /** The other side of this fight, or null if f is not one of its sides. */
        String opposite(String f) {
            if (f == null) return null;
            if (f.equals(sideA)) return sideB;
            if (f.equals(sideB)) return sideA;
            return null;
        }
    }

    private static Scene sceneOf(ServerLevel level, LivingEntity victim) {
        if (victim.getPersistentData().getBoolean("VR_Battle")) {
            Battle b = battleContaining(victim.getUUID());
            if (b != null) {
                return new Scene("battle:" + b.id, b.attackerFactionId, b.defenderFactionId, b.site);
            }
        }
        SiegeWatch.Contest c = SiegeWatch.contestAround(victim);
        if (c != null) return new Scene(c.fightKey(), c.attackerFactionId, c.defenderFactionId, c.center);
        return null;
    }

    /** The live battle this combatant is in, if any. */
    private static Battle battleContaining(UUID combatant) {
        for (Battle b : BattleData.ACTIVE) {
            if (b.isOver()) continue;
            if (b.attackers.contains(combatant) || b.defenders.contains(combatant)) return b;
        }
        return null;
    }

    private static void commit(ServerLevel level, UUID playerId, Scene scene,
                               String side, String against, boolean ownFaction, long now,
                               boolean announce) {
        if (side == null || side.isEmpty()) return;
        COMMITTED.put(playerId, new Commitment(scene.fightKey, side, against, ownFaction, now,
                scene.where, level.dimension().location().toString()));
        if (against != null && !against.isEmpty()) {
            // The faction he fights against now treats him as hostile.
            PlayerHostilityTracker.markHostile(against, playerId, now);
        }
        if (!announce) return;
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(playerId);
        if (p == null) return;
        p.sendSystemMessage(Component.literal("You have joined the fight on the side of ")
                .withStyle(ChatFormatting.GOLD)
                .append(name(level, side))
                .append(Component.literal(". Your blows no longer harm them, and ")
                        .withStyle(ChatFormatting.GOLD))
                .append(name(level, against))
                .append(Component.literal(" will come for you.").withStyle(ChatFormatting.GOLD)));
    }

    // ===== settlement =====

    /**
     * Settle every commitment in a fight that has been decided.
     *
     * <p>Players who fought for the winner, not as members of their own
     * faction, and who are still in the same level within reward range of the
     * fight, gain reputation with the winner.
     */
    public static void settle(ServerLevel level, String fightKey, String winner,
                              BlockPos where) {
        if (fightKey == null || COMMITTED.isEmpty()) return;
        int reward = VRConfig.COMMON.SIDE_COMMITMENT_REWARD.get();
        // Only players still near the fight are rewarded.
        double range = VRConfig.COMMON.SIDE_COMMITMENT_REWARD_RANGE.get();
        double rangeSq = range * range;
        Iterator<Map.Entry<UUID, Commitment>> it = COMMITTED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Commitment> e = it.next();
            Commitment c = e.getValue();
            if (!fightKey.equals(c.fightKey)) continue;
            it.remove();
            forgetStrikes(e.getKey());
            if (reward <= 0 || winner == null) continue;
            if (!c.side.equals(winner)) continue;
            // Fighting for your own faction earns no reputation with it.
            if (c.ownFaction) continue;
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(e.getKey());
            if (p == null || where == null) continue;
            if (p.level() != level || p.blockPosition().distSqr(where) > rangeSq) continue;
            FactionReputation.add(level, e.getKey(), c.side, reward,
                    RepReason.FOUGHT_FOR_US);
            p.sendSystemMessage(name(level, c.side).copy()
                    .withStyle(ChatFormatting.GREEN)
                    .append(Component.literal(" will remember that you fought for them.").withStyle(ChatFormatting.GREEN)));
        }
    }

    // ===== release =====

    /** Releases commitments that timed out or whose player left the fight,
     *  and keeps the rest marked hostile to the side they fight against. */
    public static void tick(ServerLevel level) {
        if (COMMITTED.isEmpty()) return;
        long now = level.getGameTime();
        long timeout = VRConfig.COMMON.SIDE_COMMITMENT_TIMEOUT_TICKS.get();
        Iterator<Map.Entry<UUID, Commitment>> it = COMMITTED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Commitment> e = it.next();
            Commitment c = e.getValue();

            // No activity for too long (or the clock went back): release him.
            if (now < c.lastActive || now - c.lastActive > timeout) {
                it.remove();
                forgetStrikes(e.getKey());
                continue;
            }

            if (hasLeft(level, e.getKey(), c, now)) {
                it.remove();
                forgetStrikes(e.getKey());
                continue;
            }

            // Still in the fight: keep the hostility fresh.
            if (c.against != null && !c.against.isEmpty()) {
                PlayerHostilityTracker.markHostile(c.against, e.getKey(), now);
            }
        }
    }

    /** Whether the player has left the fight: he changed dimension, or stayed
     *  beyond the leave distance for longer than the grace period. */
    private static boolean hasLeft(ServerLevel level, UUID playerId, Commitment c, long now) {
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(playerId);
        // Offline players have not left.
        if (p == null) return false;
        String dim = p.level().dimension().location().toString();
        // Going to another dimension leaves the fight at once.
        if (c.dimension != null && !c.dimension.equals(dim)) {
            tellHeLeft(p, level, c);
            return true;
        }
        double leave = VRConfig.COMMON.SIDE_COMMITMENT_LEAVE_DISTANCE.get();
        if (leave <= 0 || c.where == null) {
            c.farSince = 0L;
            return false;
        }
        double leaveSq = leave * leave;
        if (p.blockPosition().distSqr(c.where) <= leaveSq) {
            // Back within range: the grace period starts over next time.
            c.farSince = 0L;
            return false;
        }
        if (c.farSince == 0L || now < c.farSince) {
            c.farSince = now;
            return false;
        }
        if (now - c.farSince < VRConfig.COMMON.SIDE_COMMITMENT_LEAVE_GRACE.get()) return false;
        tellHeLeft(p, level, c);
        return true;
    }

    private static void tellHeLeft(ServerPlayer p, ServerLevel level, Commitment c) {
        p.sendSystemMessage(Component.literal("You have left the fight. ").withStyle(ChatFormatting.GRAY)
                .append(name(level, c.side))
                .append(Component.literal(" will not count you among those who stood with them.")
                        .withStyle(ChatFormatting.GRAY)));
    }

    /** Drops all civilian strike counts of the player. */
    private static void forgetStrikes(UUID playerId) {
        String prefix = playerId + "|";
        STRIKES.keySet().removeIf(k -> k.startsWith(prefix));
    }

    public static void reset() {
        COMMITTED.clear();
        STRIKES.clear();
    }

    // ===== who is who =====

    /** A soldier: a recruit that is not a worker. */
    private static boolean isSoldier(LivingEntity e) {
        return e instanceof AbstractRecruitEntity
                && !(e instanceof AbstractWorkerEntity);
    }

    /** The unarmed: villagers and workers. */
    private static boolean isCivilian(LivingEntity e) {
        return e instanceof Villager
                || e instanceof AbstractWorkerEntity;
    }

    /** An attacker's own faction, or null if he has none or is offline. */
    private static String ownFactionOf(ServerLevel level, UUID playerId) {
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(playerId);
        return p == null ? null : FactionTargeting.factionOf(p);
    }

    private static Component name(ServerLevel level, String factionId) {
        if (factionId == null || factionId.isEmpty()) return Component.literal("them");
        return VillageAnnouncer.factionDisplayName(level, factionId);
    }
}
