package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.sky.LandingPads;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Delayed degradation for player-placed blocks. Every recorded block is stored together with the
 * exact state it replaced; once its timer elapses the block reverts to that prior state and the
 * placed block's item is handed back to the builder (dropped at the spot if they're not online
 * in that level).
 */
public final class TemporaryPlacement {
    private TemporaryPlacement() {}

    private record Pending(ServerLevel level, BlockPos pos, BlockState placed, BlockState was,
                           BlockState belowWas, UUID owner, long dueTick) {}

    private static final List<Pending> PENDING = new ArrayList<>();
    private static final int MAX_PENDING = 4096;

    /** Drop all tracked placements (level teardown). */
    public static void reset() {
        PENDING.clear();
    }

    /** The configured lifetime, converted to ticks. Non-positive disables the system. */
    public static long lifetimeTicks() {
        return Math.round(VRConfig.COMMON.TEMPORARY_PLACEMENT_SECONDS.get() * 20.0);
    }

    /**
     * Record a player-built block for later degradation if the system is active and there is
     * capacity.
     *
     * @return the configured lifetime in seconds if it will degrade (so the caller can warn the
     *     player), or {@code 0} if the block is left permanent.
     */
    public static double remember(ServerLevel level, BlockPos pos, BlockState placed,
                                  BlockState was, ServerPlayer player) {
        long life = lifetimeTicks();
        if (life <= 0L) return 0.0;
        if (PENDING.size() >= MAX_PENDING) return 0.0;
        BlockPos below = pos.m_7495_();
        BlockState belowState = level.m_8055_(below);
        PENDING.add(new Pending(level, pos.m_7949_(), placed, was,
                degradable(belowState) ? belowState : null, player.m_20148_(),
                level.m_46467_() + life));
        return VRConfig.COMMON.TEMPORARY_PLACEMENT_SECONDS.get();
    }

    /** Ground blocks under a placement whose state is restored if they have since become dirt. */
    private static boolean degradable(BlockState state) {
        return state.m_60713_(Blocks.f_152481_)
                || state.m_60713_(Blocks.f_50093_)
                || state.m_60713_(Blocks.f_50440_);
    }

    public static void tick(ServerLevel level) {
        if (PENDING.isEmpty()) return;
        long now = level.m_46467_();
        Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            if (p.level() != level || p.dueTick() > now) continue;
            it.remove();
            revert(level, p);
        }
    }

    private static void revert(ServerLevel level, Pending p) {
        if (!level.m_46749_(p.pos())) return; // chunk not loaded: the entry is dropped
        // Only revert the very block we recorded: if something else has since taken the spot
        // (another builder, a destruction), leave it alone.
        BlockState current = level.m_8055_(p.pos());
        if (!current.m_60713_(p.placed().m_60734_())) return;

        // If the player's block held an inventory, eject its contents to the world.
        if (level.m_7702_(p.pos()) instanceof Container c) {
            Containers.m_19002_(level, p.pos(), c);
        }
        level.m_46597_(p.pos(), p.was()); // restore the replaced state
        LandingPads.clearNear(level, p.pos(), 0); // a landing pad taken out is forgotten

        if (p.belowWas() != null) {
            BlockPos below = p.pos().m_7495_();
            if (level.m_8055_(below).m_60713_(Blocks.f_50493_)) {
                level.m_46597_(below, p.belowWas());
            }
        }
        refund(level, p);
    }

    /** Hand the builder the block they placed back; drop it at the spot if they're gone. */
    private static void refund(ServerLevel level, Pending p) {
        ItemStack stack = new ItemStack(p.placed().m_60734_().m_5456_());
        if (stack.m_41619_()) return;
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(p.owner());
        if (player != null && player.m_9236_() == level) {
            if (!player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
        } else {
            Containers.m_18992_(level, p.pos().m_123341_() + 0.5, p.pos().m_123342_() + 0.5,
                    p.pos().m_123343_() + 0.5, stack);
        }
    }
}
