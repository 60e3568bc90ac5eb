package com.example.villagerecruits.faction;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.structures.TowerFootprint;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsFaction;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Banners inside a village's centre tower fly the owning faction's banner (the one on the map
 * and in the diplomacy screen). Only banners inside the tower's measured footprint are repainted;
 * banners a player put up elsewhere are never touched. Switched by {@code centerBannersFollowFaction}.
 */
public final class VillageBannerPainter {

    private VillageBannerPainter() {}

    /** The faction's banner, as the saved banner item; null when it has none. */
    public static CompoundTag factionBannerNbt(String factionId) {
        if (factionId == null || FactionEvents.recruitsFactionManager == null) return null;
        RecruitsFaction rf = FactionEvents.recruitsFactionManager.getFactionByStringID(factionId);
        CompoundTag banner = rf == null ? null : rf.getBanner();
        return banner == null || banner.m_128456_() ? null : banner;
    }

    /** Repaints the banners of the tower at {@code center} with {@code factionId}'s patterns. */
    public static void paint(ServerLevel level, BlockPos center, String factionId) {
        if (level == null || center == null) return;
        if (!VRConfig.COMMON.CENTER_BANNERS_FOLLOW_FACTION.get()) return;
        TowerFootprint.Print print = TowerFootprint.of(center);
        CompoundTag bannerNbt = factionBannerNbt(factionId);
        if (print == null || bannerNbt == null) return;
        CompoundTag livery = BlockItem.m_186336_(ItemStack.m_41712_(bannerNbt));
        CompoundTag patterns = livery == null ? new CompoundTag() : livery.m_6426_();

        for (int x = print.minX(); x < print.minX() + print.sizeX(); x++) {
            for (int y = print.baseY(); y < print.baseY() + print.sizeY(); y++) {
                for (int z = print.minZ(); z < print.minZ() + print.sizeZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
                    if (id == null || !id.m_135815_().endsWith("_banner")) continue;
                    BlockEntity be = level.m_7702_(pos);
                    if (be == null) continue;
                    be.m_142466_(patterns.m_6426_());
                    be.m_6596_();
                    level.m_7260_(pos, state, state, 3);
                }
            }
        }
    }
}
