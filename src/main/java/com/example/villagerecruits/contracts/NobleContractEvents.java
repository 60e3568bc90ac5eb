package com.example.villagerecruits.contracts;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.S2CContractData;
import com.talhanation.recruits.entities.VillagerNobleEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Noble's board as players use it: a player with no faction sneak-clicks an AI village's Noble
 * to see its board, which a manual refresh first tops up (with a per-player cooldown); the met
 * contracts he brings back to it are paid first.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class NobleContractEvents {

    /** Game time each player may next ask for a manual refresh. */
    private static final Map<UUID, Long> NEXT_MANUAL_REFRESH = new ConcurrentHashMap<>();

    private NobleContractEvents() {}

    /** True (and the cooldown starts) when the player may refresh a board now. */
    public static boolean tryManualRefresh(UUID player, long now) {
        Long next = NEXT_MANUAL_REFRESH.get(player);
        if (next != null && now < next) return false;
        NEXT_MANUAL_REFRESH.put(player, now + VRConfig.COMMON.CONTRACT_MANUAL_REFRESH_COOLDOWN.get());
        return true;
    }

    /** Ahead of the embargo on other factions' recruits, which would turn the factionless player away. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer sp) || !sp.m_6144_()) return;
        if (!(event.getTarget() instanceof VillagerNobleEntity noble) || !VRConfig.COMMON.CONTRACTS_ENABLED.get()) return;
        if (VillageFactionManager.getFactionForPlayer(sp) != null) return;
        ServerLevel level = sp.m_20194_().m_129783_();
        VillageFaction faction = VillageFactionManager.getFactionOwningNearestCenter(level, noble.m_20183_());
        if (faction == null || !VillageFactionManager.isAiVillageFaction(faction.id)) return;
        BlockPos center = VillageFactionManager.getNearestCenterOfFaction(level, faction, noble.m_20183_());
        if (center == null) return;
        long key = VillageFaction.centerKey(center);
        ContractData.ensureLoaded(level);
        ContractManager.payMet(level, sp, key);
        if (tryManualRefresh(sp.m_20148_(), level.m_46467_()) && ContractGenerator.fill(level, faction, key, ContractData.board(key))) {
            ContractData.markDirty(level);
        }
        S2CContractData.send(sp, key);
        event.setCanceled(true);
    }

    public static void reset() {
        NEXT_MANUAL_REFRESH.clear();
    }
}
