package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Assault rewards. Players who JOINED an assault are registered with the number of defenders
 * present at its start; if their side WINS (the village is conquered by the attacker or an ally)
 * each is paid {@code assaultRewardPerDefender} emeralds per such defender. A failed attack pays
 * nothing: its registration lapses.
 */
public final class AssaultRewardManager {

    /** How long a registration waits for its conquest (one Minecraft day). */
    private static final long EXPIRY_TICKS = 24000L;

    private static final class Pending {
        final String attackerFactionId;
        final Set<UUID> joined;
        final int initialDefenders;
        final long registeredAt;

        Pending(String attackerFactionId, Set<UUID> joined, int initialDefenders, long registeredAt) {
            this.attackerFactionId = attackerFactionId;
            this.joined = joined;
            this.initialDefenders = initialDefenders;
            this.registeredAt = registeredAt;
        }
    }

    /** Defender centre key → pending reward. */
    private static final Map<Long, Pending> PENDING = new HashMap<>();

    private AssaultRewardManager() {}

    public static void register(BlockPos defenderCenter, String attackerFactionId, Set<UUID> joined,
                                int initialDefenders, long now) {
        if (defenderCenter == null || attackerFactionId == null || joined == null || joined.isEmpty()) return;
        PENDING.put(VillageFaction.centerKey(defenderCenter),
                new Pending(attackerFactionId, new HashSet<>(joined), Math.max(0, initialDefenders), now));
    }

    public static void purge(long now) {
        PENDING.values().removeIf(p -> now - p.registeredAt > EXPIRY_TICKS);
    }

    /** The village at {@code center} was conquered by {@code newOwner}: pay the winners who joined. */
    public static void onConquer(ServerLevel level, String newOwner, BlockPos center) {
        if (level == null || newOwner == null || center == null) return;
        Pending p = PENDING.remove(VillageFaction.centerKey(center));
        if (p == null || !VRConfig.COMMON.ASSAULT_REWARD_ENABLED.get()) return;
        if (!Allies.isSelfOrAlly(p.attackerFactionId, newOwner)) return;
        int total = p.initialDefenders * VRConfig.COMMON.ASSAULT_REWARD_PER_DEFENDER.get();
        if (total <= 0) return;
        for (UUID id : p.joined) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
            if (player == null) continue;
            for (int left = total; left > 0; left -= 64) {
                ItemStack pay = new ItemStack(Items.f_42616_, Math.min(64, left));
                if (!player.m_150109_().m_36054_(pay)) player.m_36176_(pay, false);
            }
            player.m_213846_(Component.m_237113_("[Village] Victory! You are paid " + total
                    + " emeralds for the assault.").m_130940_(ChatFormatting.GOLD));
        }
    }
}
