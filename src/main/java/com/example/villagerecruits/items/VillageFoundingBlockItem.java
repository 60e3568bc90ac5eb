/*
 * Places ModBlocks.RECRUIT_BLOCK and, on a server, marks each placed position as authorised in
 * VillageFoundingData, then invalidates the claim village cache. m_5812_ always returns true, and
 * the tooltip gains two translated lines, gold then grey. Both block-to-item map methods are
 * overridden with empty bodies, so this item neither adds itself to nor removes itself from that
 * map.
 */
package com.example.villagerecruits.items;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.data.VillageFoundingData;
import com.talhanation.recruits.init.ModBlocks;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class VillageFoundingBlockItem extends BlockItem {

    public VillageFoundingBlockItem(Item.Properties properties) {
        super(ModBlocks.RECRUIT_BLOCK.get(), properties);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level,
                        List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_(
                        "item.village_recruits.village_founding_block.desc")
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_(
                        "item.village_recruits.village_founding_block.warning")
                .m_130940_(ChatFormatting.GRAY));
    }

    @Override
    protected boolean m_7429_(BlockPlaceContext context, BlockState state) {
        // Nothing is recorded unless the parent placement succeeded.
        if (!super.m_7429_(context, state)) {
            return false;
        }
        // Client-side placement skips authorisation and the cache reset.
        if (context.m_43725_() instanceof ServerLevel level) {
            VillageFoundingData.get(level).authorize(context.m_8083_());
            // Invalidated after authorising, so the cache is not rebuilt before the new position
            // is recorded.
            VillageClaimIntegration.invalidateClaimVillageCache();
        }
        return true;
    }

    @Override
    public void m_6192_(Map<Block, Item> blockToItemMap, Item item) {

    }

    @Override
    public void removeFromBlockToItemMap(Map<Block, Item> blockToItemMap, Item item) {

    }
}
