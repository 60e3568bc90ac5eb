/*
 * Records what each player takes from a faction's tank factory and, when he dies, hands part of it
 * back to that faction. note appends a haul to the player's list, keyed by his UUID. onDeath
 * removes that whole list and picks a share for each haul by where the body lies: the inside share
 * within ten blocks of the factory, the village share on land claimed by the haul's faction, and
 * otherwise nothing. takeFrom removes that share from his inventory, and it is delivered to the
 * faction's magazine.
 */
package com.example.villagerecruits.tanks;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Goods taken from a tank factory come back if the thief is killed before he gets away: all of
 * it when he dies inside the factory, factoryTheftRecoveryInVillage of it on the faction's land,
 * nothing elsewhere. The share is taken off his body, never created.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class FactoryTheft {

    private record Haul(String factionId, BlockPos factory, Item item, int count) {}

    private static final double INSIDE_RADIUS = 10.0;
    /**
     * One player may hold several hauls, from different factions and factories.
     */
    private static final Map<UUID, List<Haul>> HAULS = new ConcurrentHashMap<>();

    private FactoryTheft() {}

    /** The player took {@code count} of {@code item} from the faction's factory at {@code factory}. */
    public static void note(Player thief, String factionId, BlockPos factory, Item item, int count) {
        if (thief == null || count <= 0) return;
        HAULS.computeIfAbsent(thief.m_20148_(), k -> new ArrayList<>())
                .add(new Haul(factionId, factory, item, count));
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Player thief) || !(thief.m_9236_() instanceof ServerLevel level)) return;
        // The list is removed before the config check, so a death always clears the player's
        // hauls, even with recovery turned off.
        List<Haul> hauls = HAULS.remove(thief.m_20148_());
        if (hauls == null || !VRConfig.COMMON.FACTORY_THEFT_RECOVERY.get()) return;
        BlockPos at = thief.m_20183_();
        for (Haul h : hauls) {
            VillageFaction faction = VillageFactionManager.getFaction(h.factionId());
            // A haul whose faction no longer resolves is dropped.
            if (faction == null) continue;
            double share;
            // m_123331_ gives squared distance, so it is compared against 10 × 10 = 100.
            if (h.factory() != null && h.factory().m_123331_(at) <= INSIDE_RADIUS * INSIDE_RADIUS) {
                share = VRConfig.COMMON.FACTORY_THEFT_RECOVERY_INSIDE.get();
            } else if (h.factionId().equals(VillageClaimIntegration.getFactionIdAt(level, at))) {
                share = VRConfig.COMMON.FACTORY_THEFT_RECOVERY_VILLAGE.get();
            } else {
                continue;
            }
            // The share is rounded down: 10 items at 0.5 gives 5, and 3 items at 0.5 gives 1.
            int want = (int) Math.floor(h.count() * share);
            int taken = takeFrom(thief, h.item(), want);
            // Only what was actually found is delivered. If he carried 3 of the 5 wanted, the
            // faction gets 3.
            if (taken > 0) TankMagazine.deliverMaterial(level, faction, h.item(), taken);
        }
    }

    private static int takeFrom(Player p, Item item, int wanted) {
        int got = 0;
        // The scan stops once the wanted amount is reached, so a want of 0 takes nothing.
        for (int i = 0; i < p.m_150109_().m_6643_() && got < wanted; i++) {
            ItemStack st = p.m_150109_().m_8020_(i);
            if (st.m_41619_() || !st.m_150930_(item)) continue;
            int take = Math.min(wanted - got, st.m_41613_());
            st.m_41774_(take);
            got += take;
        }
        return got;
    }

    public static void reset() {
        HAULS.clear();
    }
}
