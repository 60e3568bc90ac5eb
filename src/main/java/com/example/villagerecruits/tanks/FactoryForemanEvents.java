/*
 * Handles main-hand entity right-clicks by server players. When the target has crew role 0 and is
 * the worker of one of the player's faction's production sites, that player receives a
 * FactoryReport for the site and the interaction is cancelled.
 */
package com.example.villagerecruits.tanks;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.VRNetwork;
import com.example.villagerecruits.structures.production.VillageProductionManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/** A right-click on a tank factory's Machinist Foreman hands a member of its faction the factory's page. */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class FactoryForemanEvents {

    private FactoryForemanEvents() {}

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Forge fires this event once per hand, so checking the main hand alone keeps one click
        // from being handled twice.
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer sp)) return;
        // Only crew role 0 is handled; any other role returns at once.
        if (TankFactoryCrew.roleOf(event.getTarget()) != 0) return;
        VillageFaction faction = VillageFactionManager.getFactionForPlayer(sp);
        if (faction == null) return;
        ServerLevel level = sp.m_20194_().m_129783_();
        for (VillageProductionManager.Site site : VillageProductionManager.sitesOf(faction.id)) {
            if (!event.getTarget().m_20148_().equals(site.workerId)) continue;
            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), FactoryReport.build(level, site, faction));
            // Cancelling suppresses the entity's normal interaction, and the return stops at the
            // first matching site.
            event.setCanceled(true);
            return;
        }
    }
}
