package com.example.villagerecruits.items;

import com.example.villagerecruits.ModBlocks;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.sky.LandingPads;
import com.example.villagerecruits.sky.service.ServiceStations;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * The Service Marker: the tool that registers a landing pad as a service station. It carries
 * the debug stick's glint so it is not mistaken for a plain stick.
 */
public final class ServiceMarkerItem extends Item {

    public ServiceMarkerItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    /** A lent marker (ServiceStations.lendMarker) leaves the inventory once its loan runs out. */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
        CompoundTag tag = stack.m_41783_();
        if (!level.f_46443_ && tag != null && tag.m_128441_("ExpiresAt") && level.m_46467_() >= tag.m_128454_("ExpiresAt")) {
            stack.m_41774_(stack.m_41613_());
        }
    }

    /**
     * Right-click: on a pad, open a station there; on the ground, lay a pad (a large one for a
     * large-deck marker) and open a station on it. Sneak + right-click on one's own station closes
     * it; away from a pad it clears the nearest pad within sky.markerClearRange.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (!(context.m_43725_() instanceof ServerLevel level) || context.m_43723_() == null) return InteractionResult.SUCCESS;
        Player player = context.m_43723_();
        BlockPos pos = isPad(level, context.m_8083_()) ? context.m_8083_() : context.m_8083_().m_121945_(context.m_43719_());
        ServiceStations.Station own = ServiceStations.STATIONS.get(pos);
        if (player.m_6144_()) {
            if (own != null && own.owner.equals(player.m_20148_())) ServiceStations.STATIONS.remove(pos);
            else if (!isPad(level, pos)) LandingPads.clearNear(level, pos, VRConfig.COMMON.SKY_MARKER_CLEAR_RANGE.get());
            return InteractionResult.SUCCESS;
        }
        if (own != null) return InteractionResult.FAIL;
        int limit = VRConfig.COMMON.SKY_SERVICE_STATIONS_PER_PLAYER.get();
        if (limit > 0 && ServiceStations.ownedBy(player.m_20148_()).size() >= limit) {
            player.m_213846_(Component.m_237113_("\u00a7cYou already run " + limit + " service station(s); close one first."));
            return InteractionResult.FAIL;
        }
        if (!isPad(level, pos)) {
            if (!LandingPads.clearAbove(level, pos)) {
                player.m_213846_(Component.m_237113_("\u00a7cNo pad here: the sky over its 3x3 is not clear."));
                return InteractionResult.FAIL;
            }
            boolean large = context.m_43722_().m_41784_().m_128471_("Large");
            level.m_7731_(pos, (large ? ModBlocks.LARGE_LANDING_PAD : ModBlocks.LANDING_PAD).get().m_49966_(), 3);
            LandingPads.register(pos, large);
        }
        ServiceStations.STATIONS.put(pos, new ServiceStations.Station(player.m_20148_()));
        player.m_213846_(Component.m_237113_("\u00a7aService station opened at " + pos.m_123344_() + "."));
        return InteractionResult.SUCCESS;
    }

    private static boolean isPad(ServerLevel level, BlockPos pos) {
        Block b = level.m_8055_(pos).m_60734_();
        return b == ModBlocks.LANDING_PAD.get() || b == ModBlocks.LARGE_LANDING_PAD.get();
    }
}
