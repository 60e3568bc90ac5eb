package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.faction.PlayerVillagePermissions;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.VillageFireProtection;
import com.example.villagerecruits.tanks.TankMagazine;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Who may open the storage blocks of a village in the overworld:
 *
 *  - AI villages → nobody; their chests are locked, the merchant is the way to trade with them.
 *  - Player villages → the leader, and members the leader granted chest rights for that village.
 *  - Tank factory containers → anyone while factoryLootable is on (the guards answer for it).
 *  - Creative operators and blocks outside any protected area → always.
 *
 * The same answer decides whether such a block may be broken (see VillageGriefProtection).
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class VillageChestAccessEvents {
    private VillageChestAccessEvents() {}

    public enum Access { ALLOW, DENY_AI, DENY_PLAYER }

    /** May the player open (and so break) the storage block at pos? */
    public static Access evaluate(ServerLevel level, BlockPos pos, ServerPlayer player) {
        if (level == null || pos == null || player == null) return Access.ALLOW;
        if (level.m_46472_() != Level.f_46428_) return Access.ALLOW;
        VillageFireProtection.FootOwner prot = VillageGriefProtection.protectionOwnerAt(level, pos);
        if (prot == null) return Access.ALLOW;
        if (player.m_20310_(2) && player.m_7500_()) return Access.ALLOW; // creative operator
        if (VRConfig.COMMON.FACTORY_LOOTABLE.get() && TankMagazine.isFactoryContainerAt(level, pos)) {
            return Access.ALLOW;
        }
        String owner = prot.factionId();
        if (VillageFactionManager.isAiVillageFaction(owner)) return Access.DENY_AI;
        if (LeaderInteractionManager.isFactionLeader(player, owner)) return Access.ALLOW;
        boolean member = player.m_5647_() != null && owner.equals(player.m_5647_().m_5758_());
        Long centerKey = prot.centerKey();
        if (member && centerKey != null
                && PlayerVillagePermissions.isChestGranted(level, owner, centerKey, player.m_20148_())) {
            return Access.ALLOW;
        }
        return Access.DENY_PLAYER;
    }

    /** Refuses opening a village storage block the player has no access to. */
    @SubscribeEvent
    public static void onOpenContainer(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        BlockPos pos = event.getPos();
        if (!(level.m_7702_(pos) instanceof Container)) return;
        switch (evaluate(level, pos, player)) {
            case DENY_AI:
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
                player.m_5661_(Component.m_237113_(
                        "\u00A7cThis is an AI village's storage \u2014 trade with its merchant instead."), true);
                return;
            case DENY_PLAYER:
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
                player.m_5661_(Component.m_237113_(
                        "\u00A7cThis is the village storage \u2014 only the faction leader and members he allows may open it."), true);
                return;
            default:
                break;
        }
    }
}
