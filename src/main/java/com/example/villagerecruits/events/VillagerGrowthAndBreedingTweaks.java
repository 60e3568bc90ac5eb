package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;

import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * - Adds growth acceleration for baby villagers (+200 ticks per 20 ticks elapsed)
 * - Optionally gives all villagers base bread, up to a configured amount
 * - When Farmer Food is disabled, a villager's positive age (breeding cooldown) is cleared after a deposit
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public class VillagerGrowthAndBreedingTweaks {

    private static final int GROWTH_INTERVAL = 20;       // every 20 ticks
    private static final int CHECK_INTERVAL  = 200;      // Food deposit once every 200 ticks

    /**
     * Accelerates baby villager growth and periodically deposits base bread into villager inventories.
     */
    @SubscribeEvent
    public static void onVillagerTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Villager villager)) return;
        if (villager.m_9236_().m_5776_()) return;

        int tick = villager.f_19797_;

        if (villager.m_6162_() && (tick % GROWTH_INTERVAL) == 0) {
            int age = villager.m_146764_();
            villager.m_146762_(age + CHECK_INTERVAL);
        }

        if ((tick % CHECK_INTERVAL) != 0) return;
        if (!VRConfig.COMMON.VILLAGER_BASE_FOOD_ENABLED.get()) return;

        final int upTo = VRConfig.COMMON.VILLAGER_BASE_FOOD_UP_TO.get();
        if (villager.m_35311_().m_18947_(Items.f_42406_) >= upTo) return;

        // Deposits are staggered per villager by entity id; the interval is never shorter than CHECK_INTERVAL.
        final int interval = VRConfig.COMMON.VILLAGER_BASE_FOOD_INTERVAL_TICKS.get();
        final int effectiveInterval = Math.max(CHECK_INTERVAL, interval);
        if (((villager.f_19797_ + villager.m_19879_()) % effectiveInterval) >= CHECK_INTERVAL) return;

        villager.m_35311_().m_19173_(new ItemStack(
                Items.f_42406_,
                VRConfig.COMMON.VILLAGER_BASE_FOOD_AMOUNT.get()
        ));

        // If Farmer Food is not active, clear the breeding cooldown afterwards
        if (!VRConfig.COMMON.FARMER_FOOD_ENABLED.get()) {
            if (villager.m_146764_() > 0) {
                villager.m_146762_(0);
            }
        }
    }

}
