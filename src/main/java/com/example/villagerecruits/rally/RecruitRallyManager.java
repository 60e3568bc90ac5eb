package com.example.villagerecruits.rally;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.food.FoodRetreat;
import com.example.villagerecruits.util.RecruitCombatActivity;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Rally-to-position for recruits.
 *
 * <p>A player can order every <b>undamaged</b> recruit of the selected
 * group(s) to their current position. Recruits are teleported in small
 * batches over several ticks instead of all at once.
 *
 * <ul>
 *   <li>Eligibility uses {@link RecruitCombatActivity#recentlyHurt}; recruits
 *       that are retreating for food get a deferred teleport instead.</li>
 *   <li>Gated by {@code RALLY_ENABLED}.</li>
 * </ul>
 */
public final class RecruitRallyManager {

    /** Spacing passed to {@link VRSpawn#partySpot}. */
    private static final double SPREAD = 4.0;

    private static final class Rally {
        final ResourceKey<Level> dimension;
        final Vec3 target;
        final BlockPos anchor;
        final Deque<UUID> queue;
        int placed;       // spots used so far -> next spot index
        int moved;        // recruits actually moved
        int dropped;      // skipped as hurt / gone / not commandable

        Rally(ResourceKey<Level> dimension, Vec3 target, List<UUID> members) {
            this.dimension = dimension;
            this.target = target;
            this.anchor = BlockPos.m_274446_(target);
            this.queue = new ArrayDeque<>(members);
        }
    }

    /** owner -> the single rally that player currently has in flight. */
    private static final Map<UUID, Rally> ACTIVE = new HashMap<>();
    /** owner -> game time the cooldown expires. */
    private static final Map<UUID, Long> COOLDOWN = new HashMap<>();

    private RecruitRallyManager() {}

    /** Drops all in-flight rallies and cooldowns. */
    public static void reset() {
        ACTIVE.clear();
        COOLDOWN.clear();
    }

    /**
     * Starts a rally for the given owner/group selection. Validates cooldown,
     * concurrency and that at least one undamaged recruit can be summoned.
     */
    public static void request(ServerPlayer sp, Set<UUID> groups) {
        if (sp == null) return;
        if (!VRConfig.COMMON.RALLY_ENABLED.get()) {
            feedback(sp, "The rally command is disabled on this server.");
            return;
        }
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;

        UUID owner = sp.m_20148_();
        long now = level.m_46467_();

        Rally running = ACTIVE.get(owner);
        if (running != null) {
            feedback(sp, "Your troops are still on their way (" + running.queue.size() + " left).");
            return;
        }
        Long until = COOLDOWN.get(owner);
        if (until != null && now < until) {
            feedback(sp, "Rally is on cooldown for another " + ((until - now) / 20L + 1L) + "s.");
            return;
        }
        if (groups == null || groups.isEmpty()) {
            feedback(sp, "Select at least one group first.");
            return;
        }

        int radius = Math.max(16, VRConfig.COMMON.RALLY_SEARCH_RADIUS.get());
        int window = VRConfig.COMMON.RALLY_DAMAGE_WINDOW_TICKS.get();
        List<AbstractRecruitEntity> found = level.m_6443_(
                AbstractRecruitEntity.class,
                sp.m_20191_().m_82400_(radius),
                r -> eligible(r, owner, groups) && !RecruitCombatActivity.recentlyHurt(r, now, window));

        if (found.isEmpty()) {
            feedback(sp, "No undamaged recruits of the selected group(s) are nearby.");
            return;
        }

        // Farthest-first.
        found.sort((a, b) -> Double.compare(b.m_20280_(sp), a.m_20280_(sp)));

        List<UUID> ids = new ArrayList<>(found.size());
        for (AbstractRecruitEntity r : found) ids.add(r.m_20148_());

        ACTIVE.put(owner, new Rally(level.m_46472_(), sp.m_20182_(), ids));
        feedback(sp, "Rallying " + ids.size() + " recruit(s) to your position.");
    }

    /**
     * Alive, not riding or ridden, and accepting commands from the owner.
     */
    private static boolean commandable(AbstractRecruitEntity r, UUID owner) {
        return r != null && r.m_6084_()
                && !r.m_20159_() && !r.m_20160_()
                && r.isEffectedByCommand(owner);
    }

    private static boolean eligible(AbstractRecruitEntity r, UUID owner, Set<UUID> groups) {
        if (!commandable(r, owner)) return false;
        UUID g = r.getGroup();
        return g != null && groups.contains(g);
    }

    /** Per-tick batch dispatcher. */
    public static void tick(ServerLevel level) {
        if (ACTIVE.isEmpty()) return;

        int interval = Math.max(1, VRConfig.COMMON.RALLY_BATCH_INTERVAL_TICKS.get());
        if (level.m_46467_() % interval != 0) return;

        int perBatch = Math.max(1, VRConfig.COMMON.RALLY_RECRUITS_PER_BATCH.get());
        int window = VRConfig.COMMON.RALLY_DAMAGE_WINDOW_TICKS.get();
        long now = level.m_46467_();

        for (UUID owner : new ArrayList<>(ACTIVE.keySet())) {
            Rally rally = ACTIVE.get(owner);
            if (rally == null || rally.dimension != level.m_46472_()) continue;

            ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(owner);
            if (sp == null || sp.m_9236_() != level) {
                // Owner offline or in another dimension: drop silently.
                ACTIVE.remove(owner);
                continue;
            }

            int done = 0;
            int scanned = 0;
            while (done < perBatch && scanned < perBatch * 8 && !rally.queue.isEmpty()) {
                scanned++;
                UUID id = rally.queue.poll();
                if (!(level.m_8791_(id) instanceof AbstractRecruitEntity r)) {
                    rally.dropped++;
                    continue;
                }
                // Re-check eligibility: a hit or changed state since the
                // request skips this recruit.
                if (!commandable(r, owner)) {
                    rally.dropped++;
                    continue;
                }
                if (RecruitCombatActivity.recentlyHurt(r, now, window)) {
                    rally.dropped++;
                    continue;
                }
                move(level, r, rally, sp);
                rally.moved++;
                done++;
            }

            if (rally.queue.isEmpty()) {
                finish(sp, rally, now);
                ACTIVE.remove(owner);
            }
        }
    }

    private static void move(ServerLevel level, AbstractRecruitEntity r, Rally rally, ServerPlayer sp) {
        BlockPos spot = VRSpawn.partySpot(level, rally.anchor, ++rally.placed, SPREAD);
        if (spot == null) spot = rally.anchor;

        if (FoodRetreat.isRetreating(r)) {
            FoodRetreat.deferTeleport(r, spot.m_123341_() + 0.5, spot.m_123342_(),
                    spot.m_123343_() + 0.5);
            return;
        }
        VRTeleport.hardTeleport(level, r, spot.m_123341_() + 0.5, spot.m_123342_(),
                spot.m_123343_() + 0.5);

        // Recruits that were holding or moving to a position now hold the
        // rally target instead.
        boolean wasHolding = r.getShouldHoldPos() || r.getShouldMovePos();
        if (wasHolding) {
            r.clearMovePos();
            r.setHoldPos(rally.target);
            r.setFollowState(3);
            r.ownerRot = sp.m_146908_();
        }

        // Take them out of formation.
        r.isInFormation = false;
        r.holdFormation = false;
    }

    private static void finish(ServerPlayer sp, Rally rally, long now) {
        // Drop expired cooldowns.
        COOLDOWN.values().removeIf(t -> t <= now);

        int cd = VRConfig.COMMON.RALLY_COOLDOWN_TICKS.get();
        if (cd > 0) COOLDOWN.put(sp.m_20148_(), now + cd);

        feedback(sp, "Rally complete: " + rally.moved + " recruit(s) arrived"
                + (rally.dropped > 0 ? ", " + rally.dropped + " stayed behind (hurt, lost or out of reach)." : "."));
    }

    private static void feedback(ServerPlayer sp, String text) {
        sp.m_213846_(Component.m_237113_("[Village Recruits] " + text));
    }
}
